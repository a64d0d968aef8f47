import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import server.PokerServer;

/** A client build below the server's minimum gets code 14: the alert offers the upgrade URL; No returns to the lobby, Yes opens it. */
public class UpgradeOfferTest {

    @Test
    public void oldBuildIsOfferedTheUpgradeUrl() throws Exception {
        PokerServer server = new PokerServer(0, Integer.MAX_VALUE, 0).start();
        MidletHarness.start("socket://127.0.0.1:" + server.getPort());
        PokerGameScreen game = MidletHarness.game();
        LoginFormTest.logIn("alice", "poker1");
        LoginFormTest.awaitState(36, 10000);
        final LabeledBox alert = (LabeledBox) MidletHarness.field(game, "alertDialog");
        assertSame(alert, DisplayHolder.getInstance().currentScreen.overlay);
        assertEquals(StringTable.uiTexts[43].toString().replace('\n', ' '), OnlineLoginTest.caption(alert));
        assertEquals(PokerServer.UPGRADE_URL, MidletHarness.field(game, "upgradeUrl"));

        // No: the lobby is shown again and takes keys; Real Money logs in again with the kept password
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        LoginFormTest.awaitState(50, 3000);
        ListScreen2 lobby = (ListScreen2) MidletHarness.field(game, "mainPanel");
        assertSame(lobby, DisplayHolder.getInstance().currentScreen);
        assertNull(lobby.overlay);
        MidletHarness.key(MidletHarness.DOWN);
        assertEquals(1, lobby.selectedIndex);
        MidletHarness.key(MidletHarness.UP);
        MidletHarness.key(MidletHarness.FIRE);
        LoginFormTest.awaitState(36, 10000);
        // the state is set before the alert is shown, on the link's thread
        assertTrue(MidletHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DisplayHolder.getInstance().currentScreen.overlay == alert;
            }
        }, 3000));

        // the host records the platform request; it opens the URL without asking the MIDlet to exit
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        final Vector requested = new Vector();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            requested.addElement(args[0]);
                            return Boolean.FALSE;
                        }
                        return method.invoke(host, args);
                    }
                }));
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        assertTrue("URL opened", MidletHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return requested.contains(PokerServer.UPGRADE_URL);
            }
        }, 3000));
        server.stop();
    }
}
