import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlEncoderTest {

    @Test
    public void keepsSafeCharactersAndEncodesTheRestAsUtf8() {
        assertEquals("New+York", UrlEncoder.encode("New York"));
        assertEquals("a.b-c*d_e09", UrlEncoder.encode("a.b-c*d_e09"));
        assertEquals("%26%3D%2B%25%2F%3F%3A", UrlEncoder.encode("&=+%/?:"));
        assertEquals("Z%C3%BCrich+%E6%9D%B1%E4%BA%AC", UrlEncoder.encode("Z\u00fcrich \u6771\u4eac"));
    }
}
