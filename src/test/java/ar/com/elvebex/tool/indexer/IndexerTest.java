/*
 * Round-trip and id tests for Indexer, run on a fresh instance each time with no window involved.
 * Sprites, including their boundaries, and animations must read back from a saved file unchanged.
 * Ids handed out by addTail follow the highest id still present, and gaps below it are not reused.
 * A load that fails must leave the entries already held in place.
 */
package ar.com.elvebex.tool.indexer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexerTest {

    @TempDir
    Path mFolder;

    @Test
    void savedSpritesAndAnimationLoadBackTheSame() throws IOException {
        final Indexer indexer = new Indexer();
        indexer.addTail(new Indexer.Sprite("100", 32, 0, 32, 32, new Indexer.Boundaries(0.25f, 0f, 0.5f, 0.5f)));
        indexer.addTail(new Indexer.Sprite("7", 65535, 1, 16, 8));
        // add stores the animation under the given id 9 rather than the next free one, so the
        // loaded keys skip from 2 to 9.
        indexer.add(9, new Indexer.Animation(new int[]{1, 2, 1}, 166f));
        final String url = mFolder.resolve("all.ind").toString();
        indexer.save(url);

        final Indexer loaded = new Indexer();
        loaded.load(url);

        // The keys must come back in ascending order, 1, 2, 9, not in insertion or file order.
        assertEquals(List.of(1, 2, 9), List.copyOf(loaded.getAll().keySet()));
        final Indexer.Sprite sprite = (Indexer.Sprite) loaded.find(1).orElseThrow();
        assertEquals(List.of("100", 32, 0, 32, 32), List.of(sprite.getFilename(), sprite.getX(), sprite.getY(), sprite.getWidth(), sprite.getHeight()));
        final Indexer.Boundaries boundaries = sprite.getBoundaries();
        assertArrayEquals(new float[]{0.25f, 0f, 0.5f, 0.5f}, new float[]{boundaries.mX1, boundaries.mY1, boundaries.mX2, boundaries.mY2});
        // A coordinate as large as 65535 must survive the save and load with no loss.
        assertEquals(65535, ((Indexer.Sprite) loaded.find(2).orElseThrow()).getX());
        final Indexer.Animation animation = (Indexer.Animation) loaded.find(9).orElseThrow();
        assertArrayEquals(new int[]{1, 2, 1}, animation.getSprites());
        assertEquals(166f, animation.getSpeed());
        // The next free id follows the highest loaded id.
        assertEquals(10, loaded.addTail(new Indexer.Sprite("1", 0, 0, 1, 1)));
    }

    @Test
    void idsAreHandedOutAfterTheLastOne() {
        final Indexer indexer = new Indexer();
        // An empty indexer starts at 1 and each addTail returns the next id.
        assertEquals(List.of(1, 2, 3), Arrays.asList(indexer.addTail(new Indexer.Node()), indexer.addTail(new Indexer.Node()), indexer.addTail(new Indexer.Node())));

        // A removed lower id leaves a gap that is not reused.
        assertTrue(indexer.remove(2).isPresent());
        assertEquals(4, indexer.addTail(new Indexer.Node()));

        // Removing the last id lowers the next one to follow the highest left.
        indexer.remove(4);
        // Trace: ids 1 and 3 remain after removing 4, so the next id is 3 + 1 = 4, not 5.
        assertEquals(4, indexer.addTail(new Indexer.Node()));
        assertTrue(indexer.removeTail().isPresent());
        assertEquals(4, indexer.addTail(new Indexer.Node()));

        // Removing an id that was never given returns an empty Optional and changes nothing.
        assertTrue(indexer.remove(8).isEmpty());
        indexer.removeAll();
        assertTrue(indexer.getAll().isEmpty());
        // After removeAll no id is left, so numbering starts again at 1.
        assertEquals(1, indexer.addTail(new Indexer.Node()));
    }

    @Test
    void failedLoadLeavesTheDatabaseAsItWas() throws IOException {
        final Indexer indexer = new Indexer();
        indexer.addTail(new Indexer.Sprite("100", 0, 0, 32, 32));
        final Path url = mFolder.resolve("broken.ind");
        indexer.save(url.toString());
        final byte[] whole = Files.readAllBytes(url);
        // Dropping the last 6 bytes cuts the file short, so reading it must fail partway.
        Files.write(url, Arrays.copyOf(whole, whole.length - 6));
        // Id 5 is added only after the save, so it cannot come from the file and must still be
        // present after the load fails.
        indexer.add(5, new Indexer.Animation(new int[]{1, 1}, 111f));

        assertThrows(IOException.class, () -> indexer.load(url.toString()));

        // Both the entry held before the save and the one added later survive, which requires load
        // to change nothing when reading fails.
        assertEquals(List.of(1, 5), List.copyOf(indexer.getAll().keySet()));
    }
}
