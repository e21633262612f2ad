/*
 * Round-trips a file through the DesEncrypter command line tool in a JUnit temporary directory.
 * Mode "e" encrypts the file and mode "d" with the same passphrase must give the original bytes
 * back. Decrypting with another passphrase must still write an output file, but its bytes must
 * differ from the original.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesEncrypterTest {

    @TempDir
    Path dir;

    /** The command line tool: e then d with the same passphrase gives the file back. */
    @Test
    void commandLineRoundTrip() throws Exception {
        // The text is repeated 100 times so the file runs across many cipher blocks.
        byte[] data = "CCO\tethanol\nc1ccccc1\tbenzene\n".repeat(100).getBytes(StandardCharsets.UTF_8);
        Path in = dir.resolve("in.txt"), enc = dir.resolve("in.enc"), back = dir.resolve("back.txt");
        Files.write(in, data);

        DesEncrypter.main(new String[] {"e", "spring sun", in.toString(), enc.toString()});
        DesEncrypter.main(new String[] {"d", "spring sun", enc.toString(), back.toString()});

        byte[] encrypted = Files.readAllBytes(enc);
        // Arrays.copyOf cuts the encrypted bytes to the length of the input, or pads them with
        // zeros, so only an unchanged leading stretch would make this check fail.
        assertFalse(Arrays.equals(data, Arrays.copyOf(encrypted, data.length)));
        assertArrayEquals(data, Files.readAllBytes(back));

        Path wrong = dir.resolve("wrong.txt");
        // Files.readAllBytes below throws if main writes no output file, so this call must produce
        // a file even with the wrong passphrase.
        DesEncrypter.main(new String[] {"d", "other pass", enc.toString(), wrong.toString()});
        assertFalse(Arrays.equals(data, Files.readAllBytes(wrong)));
    }
}
