/*
 * Drives the challenge-mode purchase end to end through the emulated game. Class setup launches a
 * Python billing server script on a free port and points the JVM HTTP proxy at it. It then steps
 * the game past the volume prompt and title to the main menu. Each test opens the RatingDialog
 * from the menu and moves its step counter from 0 to 2 with key taps, while drive() answers every
 * Form the billing flow shows until the dialog reports a result. The tests share the game, the
 * proxy properties and the authorization flag, so they run in name order with c last, because c
 * clears authorization.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * 挑戰模式 with sid=1: RatingDialog, then BillingController's Forms, driven as a user would.
 * The last test pays (own server) and drops the authorization, so the order is fixed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    /**
     * The item name that the server's answers carry and that price Forms are expected to show
     * followed by ":90".
     */
    static final String ITEM = "\u6311\u6230\u6a21\u5f0f"; // 挑戰模式
    static Process standIn;
    static int standInPort;

    @BeforeClass
    public static void startStandInAndGame() throws Exception {
        // The script takes the port as its only argument, and its combined output goes to a log
        // under target for reading after a run.
        standInPort = freePort();
        standIn = new ProcessBuilder("python3", "stubs/billing_server.py", "" + standInPort)
                .redirectErrorStream(true).redirectOutput(new File("target/billing-stand-in.log")).start();
        // Polls every 100 ms by opening a socket and stops at the first connect that succeeds; a
        // refused connect fails setup only once 10 seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", standInPort)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue("stand-in did not start", System.currentTimeMillis() < end);
            }
        }
        // The tests rely on the game's HTTP requests going through these proxy properties, so the
        // script receives them.
        proxy(standInPort);
        // Starts with the single property sid=1. Two FIRE taps then go from the volume prompt to
        // mode 0 and on to mode 1, the main menu, where authorization must already hold.
        Emulator.startToVolumePrompt(Collections.singletonMap("sid", "1"));
        Emulator.tap(Emulator.FIRE);
        Emulator.await(() -> (Integer) Emulator.get(BaseCanvas.game, "mode") == 0, 5000);
        Emulator.tap(Emulator.FIRE);
        Emulator.await(() -> (Integer) Emulator.get(BaseCanvas.game, "mode") == 1, 10000);
        assertTrue(MainGame.authorized);
    }

    @AfterClass
    public static void stopStandIn() {
        // Stays null if setup failed before the process was started.
        if (standIn != null) {
            standIn.destroy();
        }
    }

    /** After a failed test: leave a RatingDialog that shows its result, so the next test starts at the menu. */
    @Before
    public void leaveResult() throws Exception {
        // Only a dialog already at step 2 gets FIRE; at any other step nothing is tapped.
        if (BaseCanvas.game instanceof RatingDialog && (Integer) Emulator.get(BaseCanvas.game, "step") == 2) {
            Emulator.tap(Emulator.FIRE);
        }
    }

    /** 否 at the question leaves at once; 取消 at the confirm Form, given at once, gives the refusal alert and no SMS. */
    @Test
    public void a_declinesLeaveWithoutPaying() throws Exception {
        // Set again in every test because b leaves the proxy on a port where nothing listens.
        proxy(standInPort);
        RatingDialog dialog = openChallenge();
        // With the default answer a single FIRE leaves, and no Form may be shown.
        Emulator.tap(Emulator.FIRE);
        awaitMainMenu(dialog);
        assertFalse(Emulator.display().getCurrent() instanceof Form);

        dialog = openChallenge();
        // LEFT and FIRE pick the other answer and reach step 1; the raw press and release then
        // confirm, which opens the confirm Form.
        Emulator.taps(Emulator.LEFT, Emulator.FIRE);
        Emulator.display().keyPressed(Emulator.FIRE);
        Emulator.display().keyReleased(Emulator.FIRE);
        Form confirm = awaitForm();
        assertTrue(text(confirm), text(confirm).contains(ITEM + ":90"));
        ChoiceGroup choice = (ChoiceGroup) confirm.get(0);
        // setSelectedIndex called from code raises no item event in MIDP, so the Form's listener
        // is called by hand with the changed group.
        choice.setSelectedIndex(1, true); // 取消
        ((ItemStateListener) listener(confirm)).itemStateChanged(choice);
        fire(confirm);
        Emulator.await(() -> Emulator.display().getCurrent() != confirm, 3000);
        // After the cancel, exactly one more Form, the failure alert, comes before the result.
        List<String> rest = drive(dialog);
        assertEquals(rest.toString(), 1, rest.size());
        assertTrue(rest.get(0), rest.get(0).contains("\u6263\u6b3e\u5931\u6557")); // 扣款失敗
        assertEndsUnpaid(dialog);
    }

    /** Online: price from the stand-in, its unpaid answer, SMS fallback fails. Offline: jar data, SMS fails. */
    @Test
    public void b_refusedPurchaseOnlineThenOffline() throws Exception {
        proxy(standInPort);
        RatingDialog dialog = openChallenge();
        assertEquals(0, Emulator.get(dialog, "step"));
        Emulator.taps(Emulator.LEFT, Emulator.FIRE);
        assertEquals(1, Emulator.get(dialog, "step"));
        Emulator.tap(Emulator.FIRE);
        List<String> forms = drive(dialog);
        // Online the Forms come in this order: price, server refusal, SMS fallback offer with the
        // same price, and SMS send failure.
        assertEquals(forms.toString(), 4, forms.size());
        assertTrue(forms.get(0), forms.get(0).contains("\u6b64\u5546\u54c1\u50f9\u683c\u70ba" + ITEM + ":90"));
        assertTrue(forms.get(1), forms.get(1).contains("\u6e2c\u8a66\u4f3a\u670d\u5668\u4e0d\u6536\u6b3e"));
        assertTrue(forms.get(2), forms.get(2).contains("\u6539\u7528\u7c21\u8a0a") && forms.get(2).contains(ITEM + ":90"));
        assertTrue(forms.get(3), forms.get(3).contains("\u50b3\u9001\u5931\u6557"));
        // The item query's answer was parsed into the pay types and written back to the item data.
        assertEquals(2, Emulator.get(MainGame.audio, "payTypeCount"));
        String[][] payTypes = (String[][]) Emulator.get(MainGame.audio, "payTypes");
        assertEquals(Arrays.asList("2", "90", ITEM, "1999123", "JM90001"), Arrays.asList(payTypes[1]).subList(0, 5));
        assertTrue(payTypes[1][5], payTypes[1][5].matches("T\\d{4}"));
        assertEquals("LOCAL", Emulator.get(MainGame.audio, "opId"));
        assertEquals(Arrays.asList("1999123", "JM90", "90", ITEM), Arrays.asList(BillingController.itemData[1]));
        assertEndsUnpaid(dialog);

        // freePort returns a port whose socket is already closed, so connects there are refused
        // and the price comes from jar data with no fallback offer.
        proxy(freePort()); // nothing listens there: the item query fails
        dialog = openChallenge();
        // Here the confirming FIRE comes through taps rather than the raw press used in a.
        Emulator.taps(Emulator.LEFT, Emulator.FIRE, Emulator.FIRE);
        forms = drive(dialog);
        assertEquals(forms.toString(), 2, forms.size());
        assertTrue(forms.get(0), forms.get(0).contains(ITEM + ":90") && !forms.get(0).contains("\u6539\u7528"));
        assertTrue(forms.get(1), forms.get(1).contains("\u50b3\u9001\u5931\u6557"));
        assertEndsUnpaid(dialog);
    }

    /** A pay answer other than ret=0 (own server, not the stand-in) pays; authorization and Billing_rms are dropped. */
    @Test
    public void c_paidPurchaseDropsAuthorization() throws Exception {
        // Port 0 lets the system choose the port; backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            // The answer is picked by the raw query: ac=userinfo gets an opid line, ac=smbody gets
            // two pay types, and every other request gets ret=1, which the class comment says
            // counts as paid.
            String answer = q.contains("ac=userinfo") ? "0;OK;opid=T,u1"
                    : q.contains("ac=smbody") ? "0;2;sms=1,90," + ITEM + ",1999123,JM90001;mobile=2,90," + ITEM + ",1999123,JM90001,T1"
                    : "n=1,u1,ret=1,ok";
            byte[] body = answer.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            proxy(server.getAddress().getPort());
            RatingDialog dialog = openChallenge();
            Emulator.taps(Emulator.LEFT, Emulator.FIRE, Emulator.FIRE);
            List<String> forms = drive(dialog);
            assertEquals(forms.toString(), 1, forms.size());
            assertTrue(dialog.isPaid());
            assertTrue(message(dialog).contains("\u4ed8\u8cbb\u5b8c\u6210!!"));
            // While the result is shown the Billing_rms store still exists; after FIRE the menu
            // opens in mode 7, and both the store and authorization are gone.
            assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("Billing_rms"));
            Emulator.tap(Emulator.FIRE);
            Emulator.await(() -> BaseCanvas.game != dialog.beneath && BaseCanvas.game instanceof MenuScreen, 10000);
            assertEquals(7, Emulator.get(BaseCanvas.game, "mode"));
            assertFalse(MainGame.authorized);
            String[] stores = RecordStore.listRecordStores();
            // MIDP returns null from listRecordStores when no store exists, hence the null check.
            assertFalse(stores != null && Arrays.asList(stores).contains("Billing_rms"));
        } finally {
            // Stopped in finally so the server is shut down even when an assert fails.
            server.stop(0);
        }
    }

    static RatingDialog openChallenge() throws Exception {
        // Waits for the main menu with its animation stopped, then pauses 300 ms before DOWN and
        // FIRE choose the entry below the default.
        Emulator.await(() -> BaseCanvas.game instanceof MenuScreen && (Integer) Emulator.get(BaseCanvas.game, "mode") == 1
                && !(Boolean) Emulator.get(MenuScreen.class, "animating"), 10000);
        Thread.sleep(300);
        Emulator.taps(Emulator.DOWN, Emulator.FIRE);
        return Emulator.awaitScreen(RatingDialog.class, 5000);
    }

    /** Closes each Form with its command until the dialog shows its result; returns the Forms' texts. */
    static List<String> drive(RatingDialog dialog) throws Exception {
        List<String> seen = new ArrayList<String>();
        // One minute caps the whole purchase, however many Forms appear.
        long end = System.currentTimeMillis() + 60000;
        while ((Integer) Emulator.get(dialog, "step") != 2) {
            assertTrue("purchase did not end; forms " + seen, System.currentTimeMillis() < end);
            Displayable current = Emulator.display().getCurrent();
            // GameSettings is tested before Form; its text is recorded once the SMS failure text
            // appears, and it must stay shown at least 4.5 s before it closes on its own.
            if (current instanceof GameSettings) {
                Form sms = (Form) current;
                Emulator.await(() -> text(sms).contains("\u50b3\u9001\u5931\u6557") || Emulator.display().getCurrent() != sms, 10000);
                seen.add(text(sms));
                long shown = System.currentTimeMillis();
                Emulator.await(() -> Emulator.display().getCurrent() != sms, 10000);
                long ms = System.currentTimeMillis() - shown;
                assertTrue("SMS failure shown for " + ms + " ms", ms >= 4500);
            } else if (current instanceof Form) {
                seen.add(text((Form) current));
                Thread.sleep(400);
                while (Emulator.display().getCurrent() == current) {
                    fire(current);
                }
            } else {
                // Between screens, such as a canvas or a pending network call, the loop polls
                // every 50 ms.
                Thread.sleep(50);
            }
        }
        return seen;
    }

    /** 付費失敗!! and paid false; FIRE goes back to a new main menu, still authorized. */
    static void assertEndsUnpaid(RatingDialog dialog) throws Exception {
        // Checks the paid flag and result text before FIRE, since FIRE closes the dialog.
        assertFalse(dialog.isPaid());
        assertTrue(message(dialog), message(dialog).contains("\u4ed8\u8cbb\u5931\u6557!!"));
        Emulator.tap(Emulator.FIRE);
        awaitMainMenu(dialog);
        assertTrue(MainGame.authorized);
    }

    static void awaitMainMenu(RatingDialog dialog) throws Exception {
        // beneath is the menu the dialog opened over, so a different MenuScreen object in mode 1
        // shows that a new main menu was built.
        Emulator.await(() -> BaseCanvas.game != dialog.beneath && BaseCanvas.game instanceof MenuScreen, 10000);
        assertEquals(1, Emulator.get(BaseCanvas.game, "mode"));
    }

    static Form awaitForm() throws Exception {
        Emulator.await(() -> Emulator.display().getCurrent() instanceof Form, 20000);
        return (Form) Emulator.display().getCurrent();
    }

    static void fire(Displayable d) throws Exception {
        // The command list is reached by reflection, and setAccessible lets the call go through
        // whatever its access. Element 0 is fired through the Display, then 300 ms lets the game
        // react.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Emulator.display().commandAction((Command) ((Vector<?>) commands.invoke(d)).elementAt(0), d);
        Thread.sleep(300);
    }

    static Object listener(Displayable d) throws Exception {
        // Same reflective access for the listener, which test a casts to ItemStateListener.
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return m.invoke(d);
    }

    /**
     * Each item adds its label and a bar, and StringItems also add their text, so a missing label
     * appears as "null".
     */
    static String text(Form form) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < form.size(); ++i) {
            Item item = form.get(i);
            b.append(item.getLabel()).append('|');
            if (item instanceof StringItem) {
                b.append(((StringItem) item).getText());
            }
        }
        return b.toString();
    }

    static String message(RatingDialog dialog) throws Exception {
        // The dialog's lines array joined with no separator.
        return String.join("", (String[]) Emulator.get(dialog, "lines"));
    }

    static void proxy(int port) {
        // These are JVM-wide properties, so each call changes the proxy for every later request.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    static int freePort() throws Exception {
        // The socket closes on return, so the port is free and nothing listens on it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
