/*
 * Runs an interactive console tool for encrypting a passphrase with one of several encryptors and
 * printing the result. main may first set a fixed encryptor list, then menuMain shows
 * BaseEncryptor's encryptors and passes the chosen one to menuEncryptor, which can also change
 * that encryptor's user salt. Plain prompts and pause all read from one shared reader on
 * System.in, while secret prompts go through PasswordField. Each menu loops until 0 is entered,
 * and an empty or unparsable choice becomes the default 0, so pressing Enter leaves the current
 * menu.
 */
package com.galtenex.amutil.util;

import com.galtenex.amutil.util.console.PasswordField;
import com.galtenex.amutil.util.encryptor.Base64Encoder;
import com.galtenex.amutil.util.encryptor.ClearTextEncoder;
import com.galtenex.amutil.util.encryptor.HostBasedPbeEncryptor;
import com.galtenex.amutil.util.encryptor.HostBasedTripleDesEncryptor;
import com.galtenex.amutil.util.encryptor.HostBasedXorEncryptor;
import com.galtenex.amutil.util.encryptor.PbeEncryptor;
import com.galtenex.amutil.util.encryptor.TripleDesEncryptor;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class EncryptorUtil
{

    /**
     * Created once in the constructor so that every plain prompt and pause reads lines from the
     * same buffered stream.
     */
    private BufferedReader console;

    public EncryptorUtil()
    {
        console = new BufferedReader(new InputStreamReader(System.in));
    }

    /**
     * Passes the default to inputString as text, so an empty entry returns "0" for a default of 0
     * and parses to 0. Input such as "x" throws NumberFormatException, which is caught and warned
     * about, and the default is returned.
     */
    int inputInteger(String prompt, int defaultInt)
    {
        String s = inputString(prompt, String.valueOf(defaultInt));
        try
        {
            return Integer.valueOf(s.trim());
        } catch (Exception e)
        {
            System.err.println("WARNING: " + e.getClass().getName() + ", " + e.getMessage());
            System.err.println("  Assume default value: " + defaultInt);
            return defaultInt;
        }
    }

    /**
     * Builds a prompt such as "Enter selection (default: [0]) --> ", where the default part is
     * shown only for a non-empty default. A read error only prints a warning, and a null line (end
     * of input) or an empty line is replaced by the default.
     */
    String inputString(String prompt, String defaultString)
    {
        String line = null;
        if (prompt == null || prompt.length() == 0)
        {
            prompt = "Enter selection";
        }

        if (defaultString != null && defaultString.length() > 0)
        {
            prompt += " (default: [" + defaultString + "])";
        }

        prompt += " --> ";
        try
        {
            System.out.println();
            System.out.print(prompt);
            System.out.flush();
            // Just to flush..
            Thread.sleep(200);
            line = console.readLine();
            System.out.println();
        } catch (Exception e)
        {
            System.err.println("WARNING: " + e.getMessage());
        }
        if (line == null || line.length() == 0)
        {
            line = defaultString;
        }
        return line;
    }

    /**
     * Builds the same prompt as inputString but reads the value through PasswordField instead of
     * the shared reader. A null from getPassword, an empty entry or a read error all lead to the
     * default.
     */
    String inputSecret(String prompt, String defaultString)
    {
        String line = null;
        if (prompt == null || prompt.length() == 0)
        {
            prompt = "Enter selection";
        }

        if (defaultString != null && defaultString.length() > 0)
        {
            prompt += " (default: [" + defaultString + "])";
        }

        prompt += " --> ";
        try
        {
            System.out.println();
            char[] pwd = PasswordField.getPassword(System.in, prompt);
            line = pwd != null ? new String(pwd) : defaultString;
            System.out.println();
        } catch (Exception e)
        {
            System.err.println("WARNING: " + e.getMessage());
        }
        if (line == null || line.length() == 0)
        {
            line = defaultString;
        }
        return line;
    }

    /**
     * Asks for a value and then asks again with no default, repeating until both entries match. An
     * entry equal to the default is returned at once with no confirmation. Any exception ends the
     * loop with a warning and returns the default if no value was read.
     */
    String inputSecretConfirm(String prompt, String confirmPrompt, String defaultString)
    {
        String line = null;
        try
        {
            while (true)
            {
                line = inputSecret(prompt, defaultString);
                if (defaultString != null && defaultString.equals(line))
                {
                    return line;
                } else
                {
                    String line2 = inputSecret(confirmPrompt, null);
                    if (line.equals(line2))
                    {
                        return line;
                    } else
                    {
                        System.out.println("The values do not match. Please try again");
                    }
                }
            }
        } catch (Exception e)
        {
            System.err.println("WARNING: " + e.getMessage());
            if (line == null || line.length() == 0)
            {
                line = defaultString;
            }
            return line;
        }
    }

    /**
     * Reads and discards one line, and an IOException is ignored, so the menu goes on either way.
     */
    void pause()
    {
        System.err.print("\nPress [Enter] to continue ... ");
        try
        {
            console.readLine();
        } catch (java.io.IOException e)
        {
        }
    }

    /**
     * Options 2 and 3 are shown and acted on only when the encryptor supports a user salt.
     * Otherwise those numbers, like any other unknown number, match no case and the menu is shown
     * again.
     */
    public void menuEncryptor(String menuId, IEncryptor encryptor)
    {
        int choice = -1;
        do
        {
            System.out.println("\n\n- Menu: " + menuId + " - Encryptor Menu - ");
            System.out.println("\n- EncryptorId: " + encryptor.getEncryptorId() + "\n");
            System.out.println("\n0. Back to main");
            System.out.println("1. Encrypt a passphrase");
            if (encryptor.isUserSaltSupported())
            {
                System.out.println("2. Enter a user salt for this encryptor");
                System.out.println("3. Generate a new random user salt");
            }
            choice = inputInteger("", 0);
            String line = null;
            switch (choice)
            {
                case 1:
                    // With the default "passphrase", pressing Enter encrypts that literal word and
                    // skips the confirmation prompt.
                    line = inputSecretConfirm("Enter passphrase to be encrypted", "Confirm passphrase to be encrypted", "passphrase");
                    line = encryptor.encryptAndEncode(line);
                    System.out.println("Encrypted passphrase: " + line);
                    System.out.println("EncryptorId: " + encryptor.getEncryptorId());
                    // Prints the encryptor id and the encrypted value joined by a colon into one
                    // value.
                    System.out.println("\nSingleFieldEncryptedValue: \n\t" + encryptor.getEncryptorId() + ":" + line);
                    pause();
                    break;
                case 2:
                    if (encryptor.isUserSaltSupported())
                    {
                        line = inputString("Enter user salt to be added into encryptor", "");
                        encryptor.setUserSalt(line);
                        System.out.println("New EncryptorId: " + encryptor.getEncryptorId());
                        pause();
                    }
                    break;
                case 3:
                    if (encryptor.isUserSaltSupported())
                    {
                        System.out.print("Generating a random user salt ... ");
                        // Six random bytes Base64-encode to exactly eight characters, which become
                        // the new salt, and the new encryptor id is then printed.
                        encryptor.setUserSalt(EncodingUtil.toString(Base64.encode(CryptoUtil.getSecureRandomBytes(6))));
                        System.out.println("done");
                        System.out.println("New EncryptorId: " + encryptor.getEncryptorId());
                        pause();
                    }
                    break;
            }
        } while (choice != 0);
    }

    public void menuMain()
    {
        int choice = -1;
        // Fetched once before the loop, so the menu numbers stay the same while the tool runs.
        IEncryptor allEncryptors[] = BaseEncryptor.getAllEncryptors(EncryptorUtil.class.getClassLoader());
        do
        {
            System.out.println("\n\n- Main Menu - ");
            System.out.println("\n0. Exit");
            for (int i = 0; i < allEncryptors.length; i++)
            {
                // Evaluated left to right: 1 + i is integer addition before the string join, so
                // index 0 prints as "1. " and not "10. ".
                System.out.println(1 + i + ". " + allEncryptors[i].getEncryptorShortName());
            }
            choice = inputInteger("", 0);
            // Menu numbers are one-based, so choice 2 selects index 1, and any value out of range
            // just shows the menu again.
            if (choice >= 1 && choice <= allEncryptors.length)
            {
                menuEncryptor("" + choice, allEncryptors[choice - 1]);
            }
        } while (choice != 0);
    }

    public static void main(String[] args)
    {
        EncryptorUtil e;
        ConsoleUtil.writeBanner("EncryptorUtil", "5.0.9");
        if (args.length > 0 && args[0].equals("-nojar"))
        {
            // Sets BaseEncryptor.allEncryptors to a fixed set of seven encryptors, and this
            // happens before menuMain fetches its encryptor list.
            BaseEncryptor.allEncryptors = new IEncryptor[]
                    {
                        new Base64Encoder(),
                        new ClearTextEncoder(),
                        new PbeEncryptor(),
                        new TripleDesEncryptor(),
                        new HostBasedPbeEncryptor(),
                        new HostBasedTripleDesEncryptor(),
                        new HostBasedXorEncryptor()
                    };
        } 
        e = new EncryptorUtil();
        e.menuMain();
        System.out.println("\n\n~~ have a nice day ~~ \n\n");
    }
}
