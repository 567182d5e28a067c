/*
 * Keeps the tool's settings in one shared static Properties, read from Indexador.prop in the
 * working directory; load must run before either getter, or they find no values.
 */
package ar.com.elvebex.tool.indexer.fxml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class Configuration {

    private static final Properties mProperties = new Properties();

    public static void load() {
        try (InputStream is = Files.newInputStream(Paths.get("Indexador.prop"))) {
            mProperties.load(is);
        } catch (IOException e) {
            // Any read failure sets the default folder and extension and writes them back, so
            // later starts find the file; a failed write is ignored.
            mProperties.setProperty("Folder", "Graficos");
            mProperties.setProperty("Extension", "png");
            try (OutputStream os = Files.newOutputStream(Paths.get("Indexador.prop"))) {
                mProperties.store(os, null);
            } catch (IOException ignored) {
            }
        }
    }

    public static String getAnimationFolder() {
        return System.getProperty("user.dir") + "/" + mProperties.getProperty("Folder");
    }

    public static String getAnimationExtension() {
        return mProperties.getProperty("Extension");
    }
}
