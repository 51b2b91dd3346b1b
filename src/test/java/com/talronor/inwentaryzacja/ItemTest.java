/*
 * Tests the Item line format id;quantity;description;lp and the errNo values that Item sets while
 * parsing or building one.
 */
package com.talronor.inwentaryzacja;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The item line format that every file and form rests on, and its error numbers. */
public class ItemTest extends AppTestBase {

    @Test
    public void readsALineBackAsItWasWritten() {
        // The field constructor and toString join the fields with ;, and the string constructor
        // parses them back.
        Item item = new Item("A1", 2.5, "Krzesło", 3, app);
        assertEquals("A1;2.5;Krzesło;3", item.toString());
        Item read = new Item(item.toString(), app);
        assertEquals(0, read.errNo);
        assertEquals("A1", read.id);
        assertEquals(2.5, read.quantity, 0);
        assertEquals("Krzesło", read.description);
        assertEquals(3, read.lp);
        // A comma is read as the decimal point, so 3,5 is 3.5; description and lp may be left out.
        assertEquals(3.5, new Item("A1;3,5", app).quantity, 0);
    }

    @Test
    public void reportsWhatIsWrongWithAnItem() {
        // Error numbers: 1 for an empty line, 2 for an id holding a line separator, 3 for an id
        // holding ;, 4 for a bad quantity and 5 for a bad lp.
        assertEquals(1, new Item("", app).errNo);
        assertEquals(2, new Item("A" + System.getProperty("line.separator") + "1", 1, "", 0, app).errNo);
        assertEquals(3, new Item("A;1", 1, "", 0, app).errNo);
        assertEquals(4, new Item("A1;dwa;opis;0", app).errNo);
        assertEquals(5, new Item("A1;2;opis;x", app).errNo);
        // Only the last failure is reported.
        assertEquals(5, new Item("A1;dwa;opis;x", app).errNo);
    }
}
