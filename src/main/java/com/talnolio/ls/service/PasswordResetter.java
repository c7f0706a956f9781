package com.talnolio.ls.service;

import ls.support.ProguardKeep;

import org.springframework.boot.loader.JarLauncher;

/**
 * Records its own class name as the main class to run and hands over to the Spring Boot launcher,
 * which then dispatches to {@link ls.PasswordResetter}.
 */
@ProguardKeep
@SuppressWarnings("unused")
public class PasswordResetter
{
  public static void main(String[] args) throws Exception
  {
    // SpringBootMain matches this exact name to pick the resetter, so it must be set before the
    // launcher starts.
    System.setProperty("rebel.ls.mainClass", PasswordResetter.class.getName());
    JarLauncher.main(args);
  }
}
