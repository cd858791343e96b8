package com.mirerix.injectorbridge;

/**
 * One line of router/mapping.txt, date|index1|index2|kcv: the same record the POS bridge reads.
 */
public class MapBean extends com.landeren.sbridge.MapBean {
}
