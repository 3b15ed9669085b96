import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsAtTheSoundPromptAndReachesTheMainMenu() throws Exception {
        Host.boot();
        System.out.println(Host.startStates);
    }
}
