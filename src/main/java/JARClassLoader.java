/*
 * Builds a URLClassLoader over a list of URLs, copying each jar: URL whose text ends in .jar (a
 * jar nested inside another archive) to a temporary file first, so the loader receives plain file
 * URLs for those entries while all other URLs pass through unchanged.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

public class JARClassLoader extends URLClassLoader {
    /**
     * Returns an array of the same length and order: a nested jar at index 1 becomes a file: URL
     * at index 1.
     */
    private static URL[] extractJarsInJar(URL[] jars) throws Exception {
        byte[] buff = new byte[16 * 1024];
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; ++i) {
            URL url = jars[i];
            if ("jar".equals(url.getProtocol()) && url.toString().endsWith(".jar")) {
                File file = File.createTempFile("JARClassLoader", "jar");
                file.deleteOnExit();
                FileOutputStream outputStream = new FileOutputStream(file);
                InputStream inputStream = url.openStream();
                while (true) {
                    int read = inputStream.read(buff);
                    if (read == -1) break;
                    outputStream.write(buff, 0, read);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                url = file.toURI().toURL();
            }
            urls[i] = url;
        }
        return urls;
    }
    
    public JARClassLoader(URL[] urls, ClassLoader parent) throws Exception {
        super(extractJarsInJar(urls), parent);
    }
}
