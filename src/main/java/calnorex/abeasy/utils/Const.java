/*
 * Holds one mutable static setting, an account length of eight.
 */
package calnorex.abeasy.utils;

public class Const {
    public static int CalnoRexAccountLength = 8;
}
