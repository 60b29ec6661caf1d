package lib.zte.router.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZUtilTest {

    /** Strength by classes present (letters, digits, symbols); a backquote is a symbol, not a letter. */
    @Test
    public void passwordStrength() {
        assertEquals(0, ZUtil.getPasswordStrength("abcdefgh", 8));
        assertEquals(0, ZUtil.getPasswordStrength("ab1`", 8));
        assertEquals(1, ZUtil.getPasswordStrength("abcdefg`", 8));
        assertEquals(1, ZUtil.getPasswordStrength("abcd1234", 8));
        assertEquals(2, ZUtil.getPasswordStrength("abc123_`", 8));
    }
}
