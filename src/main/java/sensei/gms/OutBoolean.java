/*
 * Holds one mutable boolean in value, which is false until something sets it.
 */
package sensei.gms;

class OutBoolean {
    boolean value;
}
