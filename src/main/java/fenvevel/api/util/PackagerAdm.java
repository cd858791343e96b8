/*
 * Builds GenericPackager instances from an XML definition, read either from a stream the caller
 * opens or from the file at Configurator.PACKAGER_PATH. Each failure path returns null rather than
 * throwing, so callers must check the result before using it.
 */
package fenvevel.api.util;

import fenvevel.api.def.Configurator;
import fenvevel.jpos.iso.ISOException;
import fenvevel.jpos.iso.ISOPackager;
import fenvevel.jpos.iso.packager.GenericPackager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PackagerAdm {

    public static ISOPackager getPackager(FileInputStream fileIn){

        GenericPackager packager = null;
        try {
            // If parsing throws an ISOException it is dropped and null is returned; the stream is
            // not closed here, so the caller keeps ownership of it.
            packager = new GenericPackager(fileIn);
        } catch (ISOException ex) {
        }

        return packager;
    }

    public GenericPackager getCCRPackager(){
                
        GenericPackager packager = null;                        

        try{        
            // The path comes from the mutable static Configurator.PACKAGER_PATH, so it must be set
            // before this call.
            String path = Configurator.PACKAGER_PATH;
            File archivo = new File(path);
            if(!archivo.exists()){                
                return packager;
            }
            // The try-with-resources block closes the stream once GenericPackager has read it,
            // whether or not construction succeeds.
            try (InputStream fileIn = new FileInputStream(archivo)) {
                packager = new GenericPackager(fileIn);
            }
        } catch(Exception ex){
            // Any failure, such as an unreadable file, is logged as SEVERE and null is returned.
            Logger.getLogger(PackagerAdm.class.getName()).log(Level.SEVERE, null, ex);
        }
    return packager;

    }

    /**
     * Works like getCCRPackager but also prints the absolute path when the file is missing.
     */
    public GenericPackager getCCRISOPackager(){
        
        GenericPackager packager = null;
        try{
            String path = Configurator.PACKAGER_PATH;
            File archivo = new File(path);
            if(!archivo.exists()){
                System.out.println("Packager XML doesn't exist: " + archivo.getAbsolutePath());
                return packager;
            }
            try (InputStream fileIn = new FileInputStream(archivo)) {
                packager = new GenericPackager(fileIn);
            }
        } catch(Exception ex){
            Logger.getLogger(PackagerAdm.class.getName()).log(Level.SEVERE, null, ex);
        }

    return packager;

    }

}
