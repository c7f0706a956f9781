package com.talnolio.ls;

import ls.support.ProguardKeep;

import org.springframework.boot.loader.JarLauncher;

// One of multiple entry points from the same JAR.
@ProguardKeep
public class Status {
    public static void main(String[] args) throws Exception {
        // Records the launching class name as a system property before JarLauncher takes over.
        System.setProperty("rebel.ls.mainClass", Status.class.getName());
        JarLauncher.main(args);
    }
}
