import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void soundPromptSetsVolumeThenTitle() throws Exception {
        Rig r = new Rig();
        assertEquals(7, r.scr());
        r.press(-6);
        assertEquals(100, GameEngine.volume);
        assertEquals(0, r.scr());
        r = new Rig();
        r.press(-7);
        assertEquals(0, GameEngine.volume);
        assertEquals(0, r.scr());
    }
}
