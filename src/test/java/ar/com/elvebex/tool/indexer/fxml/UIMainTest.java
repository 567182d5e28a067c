/*
 * Drives the application window through TestFX to check the Indices tab, the Archivo menu,
 * dropping an image, the cursor fields and loading an older file. Indexer.INSTANCE and
 * UIMainModel.INSTANCE are shared by every test, so start empties both before each window opens.
 * Platform dialogs, right clicks and desktop drags are stood in for by firing events, calling the
 * loader directly or writing a controller field through reflection. Each check reads the indexer
 * and model state, or the pixel at 1,1 of the viewer canvas, and many also require ERRORS to stay
 * empty.
 */
package ar.com.elvebex.tool.indexer.fxml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.elvebex.tool.indexer.Indexer;

import com.google.common.io.LittleEndianDataOutputStream;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.robot.Motion;
import org.testfx.util.NodeQueryUtils;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Drives the real window of UIMain. Exceptions that JavaFX only reports to the application
 * thread's handler are collected in ERRORS, so a test sees them.
 */
@ExtendWith(ApplicationExtension.class)
class UIMainTest
{
    /**
     * A copy-on-write list, because errors are added on the JavaFX thread while the test thread
     * reads the list.
     */
    private static final List<Throwable> ERRORS = new CopyOnWriteArrayList<>();

    @TempDir
    Path mFolder;

    @Start
    void start(Stage stage) throws Exception
    {
        // Both singletons outlive each test, so leftovers would shift the ids handed out in the
        // next one.
        Indexer.INSTANCE.removeAll();
        UIMainModel.INSTANCE.getNodes().clear();
        ERRORS.clear();
        // start runs on the JavaFX application thread, so this handler catches what that thread
        // throws while the window runs.
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> ERRORS.add(error));
        new UIMain().start(stage);
    }

    /**
     * Writes Graficos/100.png: 128 by 64 pixels, its first 32 pixel cell blue and the next green.
     */
    private static File createImage() throws IOException
    {
        // The image is 128 by 64 pixels, so its cells are 32 pixels wide: cell x 0 is blue, cell x
        // 32 is green and the rest is black.
        final BufferedImage image = new BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.BLUE);
        graphics.fillRect(0, 0, 32, 32);
        graphics.setColor(java.awt.Color.GREEN);
        graphics.fillRect(32, 0, 32, 32);
        final File file = new File(Configuration.getAnimationFolder(), "100." + Configuration.getAnimationExtension());
        // The folder may not exist yet, and ImageIO.write would fail without it.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }

    private Node cell(FxRobot robot, String id)
    {
        // Picks the list cell whose text is the id, so the id must be visible in the list.
        return robot.lookup("#wCollection .list-cell").match(LabeledMatchers.hasText(id)).query();
    }

    /**
     * Popups and dialogs show a few pulses after the click that opens them.
     */
    private void clickWhenShown(FxRobot robot, String query) throws TimeoutException
    {
        // Waits up to 10 seconds for a visible match and throws TimeoutException if none shows.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup(query).match(NodeQueryUtils.isVisible()).tryQuery().isPresent());
        robot.clickOn(query);
    }

    /**
     * Monocle sends no menu request on a right click, so the request the platform would send is
     * fired on the cell.
     */
    private void clickInContextMenu(FxRobot robot, String id, String item) throws TimeoutException
    {
        final Node cell = this.cell(robot, id);
        final Point2D point = robot.point(cell).query();
        // The event carries local point 1,1 and the cell's screen point, which is where the menu
        // opens.
        robot.interact(() -> Event.fireEvent(cell, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 1, 1, point.getX(), point.getY(), false, null)));
        this.clickWhenShown(robot, item);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException
    {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not inherited.
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private Color viewerColor(FxRobot robot)
    {
        final Canvas viewer = robot.lookup("#wViewer").queryAs(Canvas.class);
        // The snapshot has to be taken on the JavaFX thread, so it runs there and the test thread
        // waits for the color.
        return WaitForAsyncUtils.waitFor(WaitForAsyncUtils.asyncFx(() -> viewer.snapshot(null, null).getPixelReader().getColor(1, 1)));
    }

    @Test
    void tab2ShowsAnimatesAndDeletesTheOpenedIds(FxRobot robot) throws Exception
    {
        createImage();
        final Indexer saved = new Indexer();
        // Sprite 1 covers the blue cell and sprite 2 the green one.
        saved.addTail(new Indexer.Sprite("100", 0, 0, 32, 32));
        saved.addTail(new Indexer.Sprite("100", 32, 0, 32, 32));
        final String url = this.mFolder.resolve("all.ind").toString();
        saved.save(url);

        // Lo que hace handleMenuOpen despues del dialogo nativo;
        robot.interact(() ->
        {
            try
            {
                Indexer.INSTANCE.load(url);
            }
            catch (IOException exception)
            {
                // The lambda cannot throw a checked exception, so the failure is rethrown
                // unchecked.
                throw new IllegalStateException(exception);
            }
            UIMainModel.INSTANCE.getNodes().clear();
            // The list shows the model's ids, so they are copied from the loaded indexer.
            UIMainModel.INSTANCE.getNodes().addAll(Indexer.INSTANCE.getAll().keySet());
        });
        robot.clickOn("Indices");

        robot.clickOn(this.cell(robot, "2"));
        // Sprite 2 starts at x 32, the green cell.
        assertEquals(Color.rgb(0, 255, 0), this.viewerColor(robot));

        // Control-click adds 2 to the selection of 1, and the animation is built from both.
        robot.clickOn(this.cell(robot, "1")).press(KeyCode.CONTROL).clickOn(this.cell(robot, "2")).release(KeyCode.CONTROL);
        this.clickInContextMenu(robot, "2", "Animar");
        // The new animation takes id 3, the one after the highest loaded id 2.
        final Indexer.Animation animation = (Indexer.Animation) Indexer.INSTANCE.find(3).orElseThrow();
        assertArrayEquals(new int[]{1, 2}, animation.getSprites());
        assertEquals(111f, animation.getSpeed());
        // The animation's id is also appended to the model, so it appears in the list.
        assertEquals(List.of(1, 2, 3), UIMainModel.INSTANCE.getNodes());

        // La animacion alterna los dos sprites;
        robot.clickOn(this.cell(robot, "3"));
        final Set<Color> shown = new HashSet<>();
        // Takes up to 50 samples 20 ms apart and stops early once both colors have been seen.
        for (int i = 0; i < 50 && shown.size() < 2; i++)
        {
            shown.add(this.viewerColor(robot));
            robot.sleep(20);
        }
        assertEquals(Set.of(Color.rgb(0, 0, 255), Color.rgb(0, 255, 0)), shown);

        robot.clickOn(this.cell(robot, "1"));
        this.clickInContextMenu(robot, "1", "Borrar");
        // Borrar removes the id from the indexer and from the model, leaving 2 and 3.
        assertTrue(Indexer.INSTANCE.find(1).isEmpty());
        assertEquals(List.of(2, 3), UIMainModel.INSTANCE.getNodes());
        assertEquals(List.of(), ERRORS);
    }

    @Test
    void droppedImageRegistersCellsUnderItsBareName(FxRobot robot) throws Exception
    {
        final File image = createImage();

        // El dialogo nativo y el arrastre del escritorio no estan al alcance del robot: se suelta
        // el archivo con un DragEvent sobre la vista;
        final Node view = robot.lookup("#wView").query();
        robot.interact(() ->
        {
            // The dragboard is built from a local clipboard through JavaFX helper classes, because
            // no real drag takes place.
            final Dragboard dragboard = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            final ClipboardContent content = new ClipboardContent();
            content.putFiles(List.of(image));
            dragboard.setContent(content);
            // Only the drop is fired, with COPY as the accepted mode.
            Event.fireEvent(view, new DragEvent(DragEvent.DRAG_DROPPED, dragboard, 0, 0, 0, 0, TransferMode.COPY, null, null, null));
        });

        // 48,16 from the canvas top-left corner lies inside the second cell, x 32 to 63 and y 0 to
        // 31, which gives the sprite x 32 expected below.
        robot.moveTo(robot.lookup("#wCanvas").query(), Pos.TOP_LEFT, new Point2D(48, 16), Motion.DEFAULT).clickOn();

        final Indexer.Sprite sprite = (Indexer.Sprite) Indexer.INSTANCE.find(1).orElseThrow();
        assertEquals(List.of("100", 32, 0, 32, 32), List.of(sprite.getFilename(), sprite.getX(), sprite.getY(), sprite.getWidth(), sprite.getHeight()));
        assertEquals(List.of(1), UIMainModel.INSTANCE.getNodes());

        final String url = this.mFolder.resolve("all.ind").toString();
        Indexer.INSTANCE.save(url);
        // The save and load round trip checks that the bare name "100" is written and read back
        // unchanged.
        Indexer.INSTANCE.load(url);
        assertEquals("100", ((Indexer.Sprite) Indexer.INSTANCE.find(1).orElseThrow()).getFilename());
    }

    @Test
    void emptiedSelectionDrawsNothing(FxRobot robot)
    {
        // The sprite is added to both singletons on the JavaFX thread, since the model feeds the
        // visible list.
        robot.interact(() -> UIMainModel.INSTANCE.getNodes().add(Indexer.INSTANCE.addTail(new Indexer.Sprite("100", 0, 0, 32, 32))));
        robot.clickOn("Indices").clickOn(this.cell(robot, "1"));

        // Nuevo empties the model while cell 1 is still selected, and the viewer must handle the
        // lost selection without throwing.
        robot.clickOn("Archivo").clickOn("Nuevo");

        assertEquals(List.of(), UIMainModel.INSTANCE.getNodes());
        assertEquals(List.of(), ERRORS);
    }

    @Test
    void saveAfterNewLeavesTheOpenedFile(FxRobot robot) throws Exception
    {
        final Path file = this.mFolder.resolve("opened.ind");
        Indexer.INSTANCE.addTail(new Indexer.Sprite("100", 0, 0, 32, 32));
        Indexer.INSTANCE.save(file.toString());
        final byte[] opened = Files.readAllBytes(file);
        // Lo que deja handleMenuOpen despues del dialogo nativo: la ruta del archivo abierto;
        final Object controller = field(field(robot.lookup(".menu-bar").queryAs(MenuBar.class).getMenus().get(0).getItems().get(0).getOnAction(), "handler"), "controller");
        ((String[]) field(controller, "mFilename"))[0] = file.toString();

        // Nuevo and then Guardar run with the opened file's path already set in mFilename.
        robot.clickOn("Archivo").clickOn("Nuevo");
        robot.clickOn("Archivo").clickOn("Guardar");

        // The assertion requires Guardar after Nuevo to leave the opened file byte for byte as it
        // was.
        assertArrayEquals(opened, Files.readAllBytes(file));
    }

    @Test
    void emptiedOrOverlongCursorFieldIsRejected(FxRobot robot)
    {
        final TextField field = robot.lookup("#wFieldCursorPixelX").queryAs(TextField.class);
        robot.clickOn(field);
        robot.interact(field::selectAll);

        // Selecting all and pressing backspace would leave the field empty, and that edit must be
        // rejected.
        robot.type(KeyCode.BACK_SPACE);

        assertEquals("32", field.getText());

        robot.interact(() ->
        {
            final ClipboardContent content = new ClipboardContent();
            // The 11 digits exceed Integer.MAX_VALUE, 2147483647, so the pasted value cannot be a
            // valid int.
            content.putString("99999999999");
            Clipboard.getSystemClipboard().setContent(content);
            field.selectAll();
        });
        robot.press(KeyCode.CONTROL).type(KeyCode.V).release(KeyCode.CONTROL);

        assertEquals("32", field.getText());
        assertEquals(List.of(), ERRORS);
    }

    @Test
    void olderFileIsConvertedAfterTheAlert(FxRobot robot) throws Exception
    {
        createImage();
        final File file = this.mFolder.resolve("old.ind").toFile();
        // The stream writes each value little endian, the byte order the older file used.
        try (LittleEndianDataOutputStream os = new LittleEndianDataOutputStream(new FileOutputStream(file)))
        {
            // Cursor, un sprite (nombre, x, y, ancho, alto) y una animacion;
            os.writeInt(3);
            os.writeInt(1);
            os.writeShort(1);
            os.writeInt(100);
            os.writeShort(32);
            os.writeShort(0);
            os.writeShort(32);
            os.writeShort(32);
            os.writeInt(2);
            os.writeShort(2);
            os.writeInt(1);
            os.writeInt(1);
            os.writeFloat(111f);
        }

        // runLater returns right away, so the test thread can click the dialog's button while load
        // is still running on the JavaFX thread.
        Platform.runLater(() ->
        {
            try
            {
                Indexer.INSTANCE.load(file.getPath());
            }
            catch (IOException exception)
            {
                // The failure is recorded so the assertion below sees it, and the wait also ends
                // on it.
                ERRORS.add(exception);
            }
        });
        this.clickWhenShown(robot, ".dialog-pane .button");
        // Returns as soon as either an error is recorded or the converted entries appear.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !ERRORS.isEmpty() || !Indexer.INSTANCE.getAll().isEmpty());

        assertEquals(List.of(), ERRORS);
        assertEquals(List.of(1, 2), List.copyOf(Indexer.INSTANCE.getAll().keySet()));
        final Indexer.Sprite sprite = (Indexer.Sprite) Indexer.INSTANCE.find(1).orElseThrow();
        assertEquals(List.of("100", 32, 0, 32, 32), List.of(sprite.getFilename(), sprite.getX(), sprite.getY(), sprite.getWidth(), sprite.getHeight()));
        final Indexer.Boundaries boundaries = sprite.getBoundaries();
        // The expected boundaries are the sprite's cell divided by the 128 by 64 image: 32/128 =
        // 0.25, 0/64 = 0, (32+32)/128 = 0.5 and 32/64 = 0.5.
        assertArrayEquals(new float[]{0.25f, 0f, 0.5f, 0.5f}, new float[]{boundaries.mX1, boundaries.mY1, boundaries.mX2, boundaries.mY2});
        assertArrayEquals(new int[]{1, 1}, ((Indexer.Animation) Indexer.INSTANCE.find(2).orElseThrow()).getSprites());
    }
}
