/*
 * Runs a console menu that encrypts passphrases with each registered encryptor. main can first
 * install a fixed list of encryptors, then menuMain lists the short names returned by
 * BaseEncryptor.getAllEncryptors. Choosing an entry opens menuEncryptor, which loops to encrypt
 * text or change the user salt until 0 is entered. Every prompt goes through inputString, which
 * reads from the single shared console reader and substitutes a default for empty input;
 * inputInteger parses that answer.
 */
package com.galtenex.amutil.util;

import com.galtenex.amutil.util.encryptor.Base64Encoder;
import com.galtenex.amutil.util.encryptor.ClearTextEncoder;
import com.galtenex.amutil.util.encryptor.HostBasedPbeEncryptor;
import com.galtenex.amutil.util.encryptor.HostBasedTripleDesEncryptor;
import com.galtenex.amutil.util.encryptor.HostBasedXorEncryptor;
import com.galtenex.amutil.util.encryptor.PbeEncryptor;
import com.galtenex.amutil.util.encryptor.TripleDesEncryptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * <p>Title: EncryptorUtil</p>
 *
 * <p>Description: Interactive console utility to encrypt passphrases with the available encryptors.</p>
 *
 *
 */
public class EncryptorUtil {

  /**
   * One reader is kept for the whole session, so input it has already buffered carries over to the
   * next prompt.
   */
  private BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

  int inputInteger(String prompt, int defaultInt) {
    String s = inputString(prompt, String.valueOf(defaultInt));
    try {
      // Any parse failure prints a warning and returns the default; for example, "abc" with a
      // default of 0 yields 0. At end of input readLine gives null, the default "0" is used, and
      // the menus exit.
      return Integer.valueOf(s.trim()).intValue();
    } catch (Exception e) {
      System.err.println("WARNING: " + e.getClass().getName() + ", " + e.getMessage());
      System.err.println("  Assume default value: " + defaultInt);
    }
    return defaultInt;
  }

  String inputString(String prompt, String defaultString) {
    String line = null;
    if (prompt == null || prompt.length() == 0)
      prompt = "Enter selection";
    if (defaultString != null && defaultString.length() > 0) {
      // For example, inputString("", "0") prints "Enter selection (default: [0]) --> ".
      prompt += " (default: [" + defaultString + "])";
    }
    prompt += " --> ";
    try {
      System.out.println();
      // just to ensure prompt is printed (not that jumbled due to streaming!)
      System.out.print(prompt);
      System.out.flush();
      // Pauses after flushing the prompt before blocking on input.
      Thread.sleep(200L);
      line = this.console.readLine();
      System.out.println();
    } catch (Exception e) {
      System.err.println("WARNING: " + e.getMessage());
    }
    // An empty line, end of input or a read error all return the default; with a default of "" the
    // caller receives an empty string.
    if (line == null || line.length() == 0) {
      line = defaultString;
    }
    return line;
  }

  void pause() {
    System.err.print("\nPress [Enter] to continue ... ");
    try {
      this.console.readLine();
    } catch (IOException e) {/* ignore */}
  }

  /**
   * Menu for an encryptor
   * 
   * @param menuId
   * @param encryptor
   */
  public void menuEncryptor(String menuId, IEncryptor encryptor) {
    int choice = -1;
    do {
        System.out.println("\n\n- Menu: " + menuId + " - Encryptor Menu - ");
        System.out.println("\n- EncryptorId: " + encryptor.getEncryptorId() + "\n");
        System.out.println("\n0. Back to main");
        System.out.println("1. Encrypt a passphrase");
        if (encryptor.isUserSaltSupported()) {
          System.out.println("2. Enter a user salt for this encryptor");
          System.out.println("3. Generate a new random user salt");
        }
        // The default of 0 means a blank or invalid answer leaves this menu.
        choice = inputInteger("", 0);
        
        String line = null;

        switch (choice) {
          case 0:
            break;
          case 1:
            // An empty answer encrypts the literal default text "passphrase".
            line = inputString("Enter passphrase to be encrypted", "passphrase");
            line = encryptor.encryptAndEncode(line);
            System.out.println("Encrypted passphrase: " + line);
            System.out.println("EncryptorId: " + encryptor.getEncryptorId());
            // Prints the id and the encrypted text joined by a colon as one value.
            System.out.println("\nSingleFieldEncryptedValue: \n\t" +encryptor.getEncryptorId() + ":" + line);
            pause();
            break;
          case 2:
            // The menu hides options 2 and 3, but the number can still be typed, so support is
            // checked again here.
            if (encryptor.isUserSaltSupported()) {
              line = inputString("Enter user salt to be added into encryptor", "");
              encryptor.setUserSalt(line);
              System.out.println("New EncryptorId: " + encryptor.getEncryptorId());
              pause();
            }
            break;
          case 3:
            if (encryptor.isUserSaltSupported()) {
              System.out.print("Generating a random user salt ... ");
              // Six random bytes are Base64-encoded and used as text for the new salt; the id is
              // printed again because it may change with the salt.
              encryptor.setUserSalt(EncodingUtil.toString(Base64.encode(CryptoUtil.getSecureRandomBytes(6))));
              System.out.println("done");
              System.out.println("New EncryptorId: " + encryptor.getEncryptorId());
              pause();
            }
            break;
          default:
            break;
        }
    } while (choice != 0);
  }

  /**
   * Main menu
   */
  public void menuMain() {
    int choice = -1;
    
    // The encryptor list is fetched once, before the loop, so each redisplay of the menu shows the
    // same entries.
    IEncryptor[] allEncryptors = BaseEncryptor.getAllEncryptors(EncryptorUtil.class.getClassLoader());

    String menuId = "";
    do {
        System.out.println("\n\n- Main Menu - ");
        System.out.println("\n0. Exit");
        for (int i = 0; i < allEncryptors.length; i++) {
          System.out.println((1+i) + ". " + allEncryptors[i].getEncryptorShortName());
        }
        choice = inputInteger("", 0);
        
        // Menu numbers are 1-based, so choice 1 maps to index 0; out-of-range numbers other than 0
        // just redisplay the menu.
        if (choice >= 1 && choice <= allEncryptors.length) {
          menuEncryptor(String.valueOf(choice), allEncryptors[choice-1]);
        }
    } while (choice != 0);
  }

  /**
   * Test driver for this class
   *
   * @param args
   */
  public static void main(String[] args) {
	  
	  ConsoleUtil.writeBanner("EncryptorUtil", "5.0.8");
	  
      // With "-nojar", the static list is replaced with seven fixed instances; this must happen
      // before menuMain reads the list.
      if (args.length > 0 && args[0].equals("-nojar")) {  // register the encryptors directly
          BaseEncryptor.allEncryptors = new IEncryptor[] { new Base64Encoder(), new ClearTextEncoder(), new PbeEncryptor(), new TripleDesEncryptor(),
                  new HostBasedPbeEncryptor(), new HostBasedTripleDesEncryptor(), new HostBasedXorEncryptor() };           
      }
      
    EncryptorUtil theInstance = new EncryptorUtil();
    theInstance.menuMain();
    System.out.println("\n\n~~ have a nice day ~~ \n\n");
  }

}
