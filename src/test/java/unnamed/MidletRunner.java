package unnamed;

import java.io.File;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the MIDlet st.STA is started headless with the suite descriptor's
 * properties, as the README's start command does (one per JVM: surefire forks a JVM
 * per test class), and the test class is loaded by the MIDlet's class loader, so that the game's classes, their
 * resources ("".getClass().getResourceAsStream) and the test share one program, as on the phone.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    /**
     * Static: every test class in the JVM is loaded through the loader of the one MIDlet started
     * here.
     */
    private static MIDletClassLoader loader;

    public MidletRunner(Class<?> testClass) throws Exception {
        // JUnit is given the class loaded by the MIDlet's loader, not the copy the build loaded,
        // so the test sees the game's static fields.
        super(load(testClass));
    }

    private static synchronized Class<?> load(Class<?> testClass) throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"-d", "zhadanr/device.xml", "st.STA", "--propertiesjad", "src/main/jad/zhadanr.jad"});
            // Waits up to 10 s (200 × 50 ms). If the MIDlet is still absent, the next line throws
            // a NullPointerException.
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // These classes are excluded from the loader's class preprocessing: the runner and
            // every class in the JUnit, Hamcrest and MicroEmulator jars.
            loader.disableClassPreporcessing(MidletRunner.class);
            for (Class<?> c : new Class<?>[] {org.junit.Test.class, org.hamcrest.Matcher.class, MIDletBridge.class}) {
                JarFile jar = new JarFile(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()));
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    String n = e.nextElement().getName();
                    if (n.endsWith(".class")) {
                        // An entry "a/b/C.class" becomes "a.b.C"; 6 is the length of ".class".
                        loader.disableClassPreporcessing(n.substring(0, n.length() - 6).replace('/', '.'));
                    }
                }
            }
            // Lets calls from the runner's thread find the MIDlet's context.
            MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
        }
        return loader.loadClass(testClass.getName());
    }

    /** Presses and releases a key on the phone, as its keypad does. */
    public static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(keyCode);
        // The pause after press and after release gives the game's thread time to handle each
        // event.
        Thread.sleep(150);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
