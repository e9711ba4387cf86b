/*
 * Holds two shared static lists of strings, types and facilities.
 */
package in.solutions.oto.otohere.ResourceConfigurations.Configuration;

import java.util.ArrayList;

public class Seed {
    public static ArrayList<String> types = new ArrayList<String>();
    public static ArrayList<String> facilities = new ArrayList<String>();
}
