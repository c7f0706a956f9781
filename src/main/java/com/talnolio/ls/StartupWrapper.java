package com.talnolio.ls;

import ls.support.ProguardKeep;

import org.springframework.boot.loader.JarLauncher;

@ProguardKeep
public class StartupWrapper {
    public static void main(String[] args) throws Exception {
        // Records the launching class name as a system property before JarLauncher takes over.
        System.setProperty("rebel.ls.mainClass", StartupWrapper.class.getName());
        JarLauncher.main(args);
    }
}
