/*
 * Launches an SDK tool chosen by the first argument. It resolves the SDK root from a system
 * property or an environment variable and collects each .jar file in the tools, platform-tools and
 * highest-revision build-tools lib directories, plus two bundled jars. It then loads them with
 * JARClassLoader and invokes the named class's static main with the remaining arguments. For
 * android update sdk, the lib jars are loaded from temporary copies and the adb server is stopped
 * afterwards.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SDKMain {
    public static final String SYSENV_SDK_ROOT = "ANDROID_SDK_ROOT";
    public static final String SYSPROP_SDK_ROOT = "com.android.sdkmanager.root";
    public static final String SYSPROP_SDK_TOOLS = "com.android.sdkmanager.toolsdir";
    /**
     * Captures the leading digits of a revision string: "23.0.1" gives 23, while a string not
     * starting with a digit does not match.
     */
    public static final Pattern FIRST_NUMBER = Pattern.compile("(\\d+).*");
    
    /**
     * Looked up as resources relative to SDKMain and appended after the SDK jars; a missing one
     * only prints a warning.
     */
    private static final String[] IN_JAR_RESOURCES = {
        "unitysdktools.jar",
        "bcprov-jdk15on-147.jar",
    };
    /**
     * Maps short command names to fully qualified class names; a first argument not listed here is
     * used as the class name itself.
     */
    private static final Map<String, String> ALIASES = new HashMap<String, String>(){{
        put("android", "com.android.sdkmanager.Main");
        put("dx", "com.android.dx.command.Main");
        put("manifmerger", "com.android.manifmerger.Main");
        put("apk", "UnityApkBuilder");
        put("keytool-list", "UnityKeyToolListKeys");
        put("keytool-genkey", "UnityKeyToolGenKey");
        put("keytool-createkeystore", "UnityKeyToolCreateKeyStore");
        put("version", "UnitySdkVersion");
    }};
    
    private static final Class STRING_ARRAY_CLASS = new String[0].getClass();
    private static final FileFilter JAR_FILES = new JarFilesFilter();

    public static void main(String args[]) throws Exception {
        File sdk = null;
        
        if (args.length < 1) {
            exit("Usage: sdktools <command> | - (read arguments from stdin)");
        } else if ("-".equals(args[0])) {
            args = parseStdin();
            if (args.length < 1) {
                exit("Usage: sdktools <command> | - (read arguments from stdin)");
            }
        }

        // Answered before any SDK lookup, so it works even with no SDK configured.
        if ("javaversion".equals(args[0])) {
            System.out.println(System.getProperty("java.version"));
            return;
        }

        List<URL> urls = new ArrayList<URL>();
        
        File buildToolsDir;
        
        // If the tools-dir property is set, the SDK root is its parent; dir() ends the process
        // when the named path is not an existing directory.
        File toolsDir = dir(System.getProperty(SYSPROP_SDK_TOOLS), "system property %s", SYSPROP_SDK_TOOLS);
        if (toolsDir != null) {
          sdk = toolsDir.getParentFile();
        }
        if (sdk == null) {
            sdk = dir(System.getenv(SYSENV_SDK_ROOT), "environment variable %s", SYSENV_SDK_ROOT);
        }
        if (sdk != null) {
            if (toolsDir == null) {
                // Without the property, tools is taken from under the SDK root and must likewise
                // exist as a directory.
                toolsDir = dir(new File(sdk, "tools"), "%s", sdk);
            }
                    
            System.setProperty(SYSPROP_SDK_TOOLS, toolsDir.toString());
        
            File toolsLibDir = new File(toolsDir, "lib");
            if (toolsLibDir.isDirectory()) {
                // Jars are added in the order tools, platform-tools, build-tools, then bundled
                // resources, and the loader searches its URLs in that order after its parent.
                for (File file : makeTempCopyOnToolsUpdate(toolsLibDir, args).listFiles(JAR_FILES)) {
                    urls.add(file.toURI().toURL());
                }
            }

            File platformToolsDir = new File(sdk, "platform-tools");
            File platformToolsLibDir = new File(platformToolsDir, "lib");
            if (platformToolsLibDir.isDirectory()) {
                for (File file : makeTempCopyOnToolsUpdate(platformToolsLibDir, args).listFiles(JAR_FILES)) {
                    urls.add(file.toURI().toURL());
                }
            }

            buildToolsDir = buildToolsDir(sdk);
            if (buildToolsDir != null) {
                File buildToolsLibDir = new File(buildToolsDir, "lib");
                if (buildToolsLibDir.isDirectory()) {
                    for (File file : makeTempCopyOnToolsUpdate(buildToolsLibDir, args).listFiles(JAR_FILES)) {
                        urls.add(file.toURI().toURL());
                    }
                }
            }
            
            // Prints nothing when no build-tools folder was found; with no SDK this branch is
            // skipped, so the name is then loaded as a class and ends as an invalid command.
            if ("build-tool-dir".equals(args[0])) {
                if (buildToolsDir != null) {
                    System.out.println(buildToolsDir);
                }
                return;
            }
        } else {
            // A missing SDK is not fatal: only the bundled jars are loaded.
            System.err.println(String.format("Info: %s not set.", SYSENV_SDK_ROOT));
        }

        for (String jar : IN_JAR_RESOURCES) {
            URL resource = SDKMain.class.getResource(jar);
            if (resource != null) {
                urls.add(resource);
            } else {
                System.err.println(String.format("Warning: missing resource - %s", jar));
            }
        }
        
        Thread thread = Thread.currentThread();
        
        // The new loader is installed as the context loader, so tools that load classes through
        // the context loader find the SDK jars.
        final JARClassLoader cl = new JARClassLoader(urls.toArray(new URL[0]), thread.getContextClassLoader());
        thread.setContextClassLoader(cl);

        try {
            try {
                final String command = (ALIASES.containsKey(args[0]))? ALIASES.get(args[0]) : args[0];
                final Class mainClass = Class.forName(command, true, cl);
                final Method main = mainClass.getMethod("main", STRING_ARRAY_CLASS);

                // The command name is dropped: ["android", "update", "sdk"] calls main(["update",
                // "sdk"]). An exception thrown by the tool arrives wrapped in
                // InvocationTargetException and is not caught below.
                main.invoke(null, new Object[] { Arrays.copyOfRange(args, 1, args.length) });
            } finally {
                // In finally, so the adb server is stopped after an update even when the tool
                // throws.
                killAdbServerOnToolsUpdate(sdk, args);
            }

        } catch (NoSuchMethodException ex) {
            exit("Command class does not contain main function %s", args[0]);
        } catch (ClassNotFoundException ex) {
            exit("Invalid command %s", args[0]);
        }
    }

    /**
     * Each line becomes one argument, empty lines included, until end of input.
     */
    private static String[] parseStdin() throws Exception {
        ArrayList<String> args = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            String line = reader.readLine();
            if (line == null) return args.toArray(new String[0]);
            args.add(line);
        }
    }

    /**
     * True only when the first three arguments are exactly android, update, sdk; any further
     * arguments are ignored.
     */
    private static boolean isToolsUpdate(String[] args) {
        return (args.length >= 3 &&
                "android".equals(args[0]) &&
                "update".equals(args[1]) &&
                "sdk".equals(args[2]));
    }
    
    /**
     * Runs adb kill-server from platform-tools when adb exists there, else from tools; any
     * exception is reported as a warning on standard output rather than thrown.
     */
    private static void killAdbServerOnToolsUpdate(File sdk, String[] args) {
        if (isToolsUpdate(args)) {
            try {
                File tools = new File(sdk, "tools");
                File platformTools = new File(sdk, "platform-tools");
                boolean hasPlatformTools = new File(platformTools, "adb").exists();
                File adbDir = hasPlatformTools? platformTools : tools;
                Process process = new ProcessBuilder().directory(adbDir).command(new File(adbDir, "adb").getPath(), "kill-server").start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Reads the process output to end of stream, so this returns only after adb has
                // closed it.
                while (reader.read() != -1) { }
            } catch (Exception ex) {
                System.out.println(String.format("Warning: unable to kill adb server: %s", ex));
            }
        }
    }
    
    /**
     * During an update, returns a temporary directory holding copies of dir's plain files, so the
     * class loader opens the copies instead of the originals. Subdirectories are not copied, and
     * on any failure the original dir is returned.
     */
    private static File makeTempCopyOnToolsUpdate(File dir, String[] args) {
        if (isToolsUpdate(args)) {
            try {
                // copy the files of dir into a temporary directory and use that instead
                File temp = File.createTempFile("android-tool-update", "tmp");
                // createTempFile reserves a unique name as a file; deleting it and calling mkdirs
                // reuses that name for a directory.
                temp.delete();
                temp.deleteOnExit();
                temp.mkdirs();

                for (File file : dir.listFiles()) {
                    if (file.isFile()) {
                        copyFile(file, new File(temp, file.getName()));
                    }
                }
                dir = temp;
            } catch (Exception ex) {
                System.out.println(String.format("Warning: unable to setup temporary sdk location: %s", ex));
            }
        }
        return dir;
    }
    
    /**
     * Copies the whole source in a single transferFrom call at offset 0; both channels are closed
     * in finally whether or not the copy succeeds.
     */
    public static void copyFile(File src, File dst) throws Exception {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Terminates the JVM with status 64, so callers never continue past this call.
     */
    private static void exit(String text, Object ... args) {
        System.err.println("Error:" + String.format(text, args));
        System.exit(64);
    }
    
    /**
     * A null path string, such as an unset property or variable, yields null instead of an error.
     */
    private static File dir(String dir, String ref, Object ... args) {
        return (dir != null)? dir(new File(dir), ref, args) : null;
    }
    
    private static File dir(File dir, String ref, Object ... args) {
        if (dir != null) {
            if (!dir.isDirectory()) {
                exit("%s is not a directory. calculated from %s", dir, String.format(ref, args));
                dir = null;
            }
        }
        
        return dir;
    }
    
    private static class JarFilesFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            return (file.isFile() && file.getName().endsWith(".jar"));
        }
    }
    
    /**
     * Picks the build-tools subfolder with the highest leading revision number, or null if there
     * is none: of 19.1.0 and 21.0.2, 21 wins. Because the test is >=, a tie goes to the
     * later-listed folder, and a folder without properties counts as 0 and can still be chosen.
     */
    private static File buildToolsDir(File sdk) {
        File subDir = null;
        final File buildTools = new File(sdk, "build-tools");
        if (buildTools.isDirectory()) {
            final File[] buildToolsDirs = buildTools.listFiles();
            int subRev = 0;
            for (File dir : buildToolsDirs) {
                String rev = getPkgRevision(dir);
                Matcher m = FIRST_NUMBER.matcher(rev);
                if (m.matches()) {
                    int revision = Integer.parseInt(m.group(1));
                    if (revision >= subRev) {
                        subDir = dir;
                        subRev = revision;
                    }
                }
            }
        }
        return subDir;
    }
    
    /**
     * Returns Pkg.Revision from the folder's source.properties, or "0" when the file is missing,
     * fails to load, or lacks that key.
     */
    private static String getPkgRevision(File dir) {
        File source = new File(dir, "source.properties");
       
        // normalize to 0, if the package does not have properties
        String revision = "0";
      
        if (source.isFile()) {
           Properties props = new Properties();
           try {
              FileInputStream is = new FileInputStream(source);
              props.load(is);
              is.close();
           } catch (Exception e) { }
          
           revision = props.getProperty("Pkg.Revision");
           
           if (revision == null) {
              revision = "0";
           }
        }
      
        return revision;
    }
}
