/*
 * Walks the file browser, reached from the options form's Browse command, across roots, folders
 * and files on the emulated c/ root. Entries are checked by their prefixes: "r " for a root, "d "
 * for a folder, "f " for a file, and "- NULL (no file)". The test checks that files and folders
 * are created and deleted on disk, and that the chosen path, or no file, ends up in the options
 * form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class FileBrowserTest {

    /** Waits until the browser lists that entry and its worker thread is done. */
    static void listed(String entry) throws Exception {
        List list = Phone.shows(List.class);
        Phone.await("'" + entry + "' listed", () -> Phone.indexOf(list, entry) >= 0);
        // The pause gives the worker time to finish after the entry appears, since waiting on the
        // entry alone does not cover that.
        Thread.sleep(300);
    }

    static void create(String command, String name) throws Exception {
        Phone.command(command);
        Phone.shows(TextBox.class).setString(name);
        Phone.command("OK");
    }

    @Test
    public void browsesRootsAndFoldersCreatesDeletesAndChoosesAFile() throws Exception {
        GeoVTag app = Phone.running();
        Phone.menu(4);
        Phone.command("Browse");
        listed("- NULL (no file)");
        Phone.select("r c/");
        listed("d ..");
        create("Create dir", "trips");
        listed("d trips/");
        assertTrue(new File(Phone.ROOT_C, "trips").isDirectory());
        Phone.select("d trips/");
        listed("d ..");
        create("Create file", "walk.txt");
        listed("f walk.txt");
        create("Create file", "old.txt");
        listed("f old.txt");
        // Creating a name that already exists must fail with an alert, and the browser must come
        // back to its list.
        create("Create file", "old.txt");
        assertTrue(Phone.alert().startsWith("Impossible to create the file."));
        List list = Phone.shows(List.class);
        list.setSelectedIndex(Phone.indexOf(list, "f old.txt"), true);
        Phone.command("Delete");
        // OK confirms the deletion, which the next line checks on disk.
        Phone.command("OK");
        Phone.await("old.txt deleted", () -> !new File(Phone.ROOT_C, "trips/old.txt").exists());
        Phone.select("d ..");
        listed("d trips/");
        // Going up from a root's top folder returns to the list of roots, where e/ also shows.
        Phone.select("d ..");
        listed("r e/");
        Phone.select("r c/");
        listed("d trips/");
        Phone.select("d trips/");
        listed("f walk.txt");
        Phone.select("f walk.txt");
        Phone.shows(OptionsForm.class);
        Phone.await("the chosen file", () -> "/c/trips/walk.txt".equals(app.opt.tagFileItem.getText()));

        // Browse reopens in the folder of the chosen file, as the title shows.
        Phone.command("Browse");
        listed("f walk.txt");
        assertEquals("/c/trips/", Phone.shows(List.class).getTitle());
        Phone.select("d ..");
        listed("d trips/");
        Phone.select("d ..");
        listed("- NULL (no file)");
        Phone.select("- NULL (no file)");
        Phone.await("no file", () -> "No tag file".equals(app.opt.tagFileItem.getText()));
        assertFalse(new File(Phone.ROOT_C, "trips/old.txt").exists());
    }

    @Test
    public void aFolderGoneBeforeItIsOpenedGivesAnErrorAndBrowsingGoesOn() throws Exception {
        File gone = new File(Phone.ROOT_C, "gone");
        gone.mkdirs();
        Phone.running();
        Phone.menu(4);
        Phone.command("Browse");
        listed("r c/");
        Phone.select("r c/");
        listed("d gone/");
        // The folder is removed only after it has been listed, so opening it must give an error
        // alert, and going up must still list c/.
        gone.delete();
        Phone.select("d gone/");
        assertEquals("Impossible to open the directory.", Phone.alert());
        Phone.select("d ..");
        Phone.await("c/ listed again", () -> "/c/".equals(Phone.shows(List.class).getTitle()));
        listed("d ..");
        Phone.select("d ..");
        listed("- NULL (no file)");
        Phone.select("- NULL (no file)");
        Phone.shows(OptionsForm.class);
    }
}
