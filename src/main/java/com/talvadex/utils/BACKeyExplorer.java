/*
 * Uses reflection to print the public methods of a BACKey built from fixed sample values, keeping
 * only those declared by BACKey itself or whose name contains "key" in any letter case.
 */
package com.talvadex.utils;

import java.lang.reflect.Method;

import org.jmrtd.BACKey;

public class BACKeyExplorer {
    public static void listBacKeyMethods(String[] args) throws Exception {
        BACKey key = new BACKey("123456789", "900101", "300101");
        System.out.println("Methods in BACKey:");
        for (Method m : key.getClass().getMethods()) {
            if (m.getDeclaringClass() == BACKey.class || m.getName().toLowerCase().contains("key")) {
                System.out.println(m.getReturnType().getSimpleName() + " " + m.getName() + "()");
            }
        }
    }
}
