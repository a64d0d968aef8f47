import static org.junit.Assert.assertEquals;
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

/** A client build below the server's minimum gets code 14: the alert offers the upgrade URL, and Yes opens it. */
public class UpgradeOfferTest {

    @Test
    public void oldBuildIsOfferedTheUpgradeUrl() throws Exception {
        PokerServer server = new PokerServer(0, Integer.MAX_VALUE, 0).start();
        MidletHarness.start("socket://127.0.0.1:" + server.getPort());
        PokerGameScreen game = MidletHarness.game();
        LoginFormTest.logIn("alice", "poker1");
        LoginFormTest.awaitState(36, 10000);
        LabeledBox alert = (LabeledBox) MidletHarness.field(game, "alertDialog");
        assertSame(alert, DisplayHolder.getInstance().currentScreen.overlay);
        assertEquals(StringTable.uiTexts[43].toString().replace('\n', ' '), OnlineLoginTest.caption(alert));
        assertEquals(PokerServer.UPGRADE_URL, MidletHarness.field(game, "upgradeUrl"));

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
