/*
 * Checks ArtDatabaseHelper under Robolectric: the catalogue it holds, meaning the count, the id
 * range, ordered tag lists and each painting's formatted text, and how its lookups and its date
 * and size readers answer input they can't use.
 */
package com.melvara.artpiece;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ArtDatabaseHelperTest {
    private ArtDatabaseHelper helper;

    @Before
    public void setUp() {
        helper = ArtDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void catalogueIsBuiltFromTheAssets() {
        // A count of 14 with smallest id 1 and largest 14 means the ids are exactly 1 to 14 with
        // none skipped, given that no id repeats.
        assertEquals(14, helper.countPaintings());
        assertEquals(1, helper.smallestId());
        assertEquals(14, helper.largestId());
        // Renoir, then Monet's two by title, all descending.
        assertEquals(Arrays.asList(9, 2, 5), helper.getPaintingsWithTag("Impressionism"));
        // Country links come from artistInfo.txt, not from the tag lines.
        assertEquals(Arrays.asList(7), helper.getPaintingsWithTag("China"));
        // Ids 4 and 6, in that order; the two full texts checked below belong to these same
        // paintings.
        assertEquals(Arrays.asList(4, 6), helper.getPaintingsWithTag("Japan"));

        // toString puts six labelled fields on separate lines with no newline after the last, and
        // keeps the date phrase as written, such as circa 1831.
        assertEquals("Title: The Great Wave off Kanagawa\nArtist: Katsushika Hokusai\nDate: circa 1831\n"
                + "Medium: Woodblock print; ink and colour on paper\nDimensions: 25.7cm x 37.9cm\n"
                + "Museum: Metropolitan Museum of Art, New York", helper.getPainting(4).toString());
        assertEquals("Title: Pine Trees\nArtist: Hasegawa Tōhaku\nDate: Late 16th century\n"
                + "Medium: Pair of six-panel folding screens; ink on paper\nDimensions: 156.8cm x 356.0cm each\n"
                + "Museum: Tokyo National Museum", helper.getPainting(6).toString());
        assertEquals("Title: Madonna della Seggiola\nArtist: Raphael\nDate: circa 1513\n"
                + "Medium: Oil on panel\nDimensions: 71.0cm diameter\nMuseum: Palazzo Pitti, Florence",
                helper.getPainting(13).toString());
    }

    @Test
    public void unknownTagsDatesAndShortSizesFail() {
        // A missing tag or id throws instead of giving an empty list or null.
        assertThrows(RuntimeException.class, () -> helper.getPaintingsWithTag("Baroque"));
        assertThrows(RuntimeException.class, () -> helper.getPainting(99));
        // An unlisted phrase gives no year, so the loader's parseInt throws.
        assertArrayEquals(new String[]{null, null}, helper.readDate("1870s"));
        // A bare year fills only the first slot.
        assertArrayEquals(new String[]{"1889", null}, helper.readDate("1889"));
        // A size with one number and no second part throws.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> helper.readDimension("73"));
    }
}
