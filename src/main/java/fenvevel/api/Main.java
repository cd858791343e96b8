/*
 * Entry point whose main method does nothing.
 */
package fenvevel.api;

public class Main {

    public static void main(String[] args) {
    }

}
