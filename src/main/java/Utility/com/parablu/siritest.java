/*
 * Loads a properties file from a fixed path, reads the value of the key test as one string, splits
 * it on commas and prints each piece on its own line.
 */
package Utility.com.parablu;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class siritest {
	public static void main(String[] args) {
        try {
            PropertiesConfiguration config = new PropertiesConfiguration();
            // keep the whole value, commas included, for the split below
            config.setDelimiterParsingDisabled(true);
            config.load("C:\\Users\\sampleuser\\OneDrive - Sample Org\\Desktop\\bbbb.txt");
            String myString = config.getString("test");
            // split drops trailing empty pieces and does not trim, so "a, b," prints "a" and " b".
            // A missing key makes getString return null, and split then throws.
            String [] myArray = myString.split(",");
            for (String s: myArray) {
               System.out.println(s);
            }
        } catch (ConfigurationException e) {
            // A load failure is only printed, and the program then ends normally.
            e.printStackTrace();
        }

    }
}
