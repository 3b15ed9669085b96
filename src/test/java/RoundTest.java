import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class RoundTest {
    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    @Test
    public void explore() throws Exception {
        for (int r = 0; r < 6; r++) {
        Host.openRound(r % 2 == 1, 3 + r % 2, r);
        System.out.println("bidding turn " + Host.get(Host.game(), "turnSeat") + " cut " + Host.get(Host.game(), "cutPosition") + " n " + Host.get("DoudizhuGame", "playerCount"));
        for (int i = 0; i < 3000 && Host.tableState() != 3; i++) {
            int ts = Host.tableState();
            if (Host.state() == 14) Host.key(Host.SELECT);
            else if (Host.state() == 16) Host.key(Host.SELECT);
            else if (Host.state() != 7) { System.out.println("canvas state " + Host.state()); Host.key(Host.LEFT_SOFT); }
            else if (ts == 1 && Host.num(Host.game(), "turnSeat") == 0) { Host.key(Host.SELECT); }
            else if (ts == 2 && Host.num(Host.game(), "turnSeat") == 0 && Host.num(Host.game(), "idleTicks") == 2) {
                Host.key(48);
                while (Host.state() == 14) Host.key(Host.SELECT);
                Object pc = Host.get(Host.game(), "pendingCards");
                Host.key(53);
                System.out.println("human: pending " + java.util.Arrays.toString((byte[]) pc) + " -> " + java.util.Arrays.toString((byte[]) Host.get(Host.game(), "pendingCards")) + " count " + Host.num(Host.seat(0), "cardCount") + " turn " + Host.get(Host.game(), "turnSeat"));
                if (Host.state() == 14) Host.key(Host.SELECT);
            }
            Host.frame();
        }
        System.out.println("end " + Host.state() + "/" + Host.tableState() + " counts " + Host.num(Host.seat(0), "cardCount") + " " + Host.num(Host.seat(1), "cardCount") + " mult " + Host.get("DoudizhuGame", "multiplier"));
        }
    }
}
