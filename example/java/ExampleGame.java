import com.zenretor.sangoku.google.GameTestBase;

import java.util.Arrays;

import org.junit.Test;

/**
 * Plays the game engine's part against the backend stand-in: init, guest login, local prices,
 * one event and a pay, printing what the engine receives. Run with: mvn -B -Pexample test
 */
public class ExampleGame extends GameTestBase {

    @Test
    public void play() {
        launch();
        System.out.println("init: " + engineLog("onInit"));

        System.out.println("engine got " + Arrays.toString(guestLogin()));

        platform.loadData("GetProductsInfo", "[{\"id\":1,\"productId\":\"101\"},{\"id\":2,\"productId\":\"103\"}]");
        System.out.println("engine got " + Arrays.toString(awaitReceived("onLoadDataComplete")));

        platform.onEvent("enterServer", new String[] {"", "", "", "1", "Server 1"});
        platform.pay(101, 1, "60 Gems", "extra-101", "4.99", "");
        System.out.println("engine got " + Arrays.toString(awaitReceived("onPayComplete")));
        System.out.println("events at the server: " + server.events().size());
    }
}
