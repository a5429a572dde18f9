/*
 * Builds a zipped wallet in memory, holding a tnsnames.ora with one service and a three-byte
 * cwallet.sso entry. It Base64-encodes the zip into a wallet.xml alongside the service name and
 * credentials, then runs DatabasePoolWallet.main on that file. The connection is expected to fail
 * with an SQLException whose message carries the URL built from the service's description, which
 * shows the wallet was unzipped and the lookup worked. No wallet cache folder may be left under
 * target.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.ConfigurationFolder;

/**
 * The stand-alone wallet check {@link DatabasePoolWallet#main(String...)}: it stages a zipped
 * wallet, finds the service's URL in its {@code tnsnames.ora} and connects there through the
 * vendor's driver, which this build does not have.
 */
class DatabasePoolWalletTest
{
    @Test
    void walletLeadsToTheServiceURLOfItsTNSNames() throws Exception
    {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped))
        {
            zip.putNextEntry(new ZipEntry("tnsnames.ora"));
            // A comment line comes before the entry, so the lookup has to pass over it to find
            // shop_low.
            zip.write(("# the services of the wallet\nshop_low = " + DESCRIPTION + "\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("cwallet.sso"));
            zip.write(new byte[] { 1, 2, 3 });
        }
        // Key and value pairs: the encoded zip, the service to look up, then the user and
        // password.
        ConfigurationFolder conf = ConfigurationFolder.create().properties("wallet.xml", "db.wallet.zip",
                Base64.getEncoder().encodeToString(zipped.toByteArray()), "db.wallet.zip.service", "shop_low",
                "db.username", "ADMIN", "db.password", "secret");

        SQLException e = assertThrows(SQLException.class,
                () -> DatabasePoolWallet.main(conf.root().resolve("wallet.xml").toString()));
        // The URL is jdbc:oracle:thin:@ followed by the whole description text of the entry.
        assertTrue(e.getMessage().contains("jdbc:oracle:thin:@" + DESCRIPTION), e.getMessage());
        // The path is relative to the working directory the tests run in.
        assertFalse(Files.exists(Paths.get("target", "wallet-cache-folder")));
    }

    /**
     * The value of the shop_low entry, which the expected URL repeats in full.
     */
    private static final String DESCRIPTION = "(description=(address=(protocol=tcps)(port=1522)(host=db.example.com))"
            + "(connect_data=(service_name=shop_low.example.com)))";
}
