package ar.com.elvebex.tool.indexer;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A sprite and an animation indexer for search them more faster.
 * Each sprite is associated with a number (unique) and also each
 * animation, with animation connection or with multiple sprites.
 *
 * This effect is similar to a group of sprites.
 */
public final class Indexer {

    /**
     * A global instance of this class.
     */
    public static final Indexer INSTANCE = new Indexer();

    /**
     * Keys are the upper-cased text after the last dot of the file path, so "data.ind" resolves to
     * the "IND" entry.
     */
    private static final Map<String, IndexerRepository> REPOSITORIES = new HashMap<String, IndexerRepository>() {{
        put("IND", new IndexerRepository.Binary());
    }};

    /**
     * The database reference.
     */
    private final Map<Integer, Node> mDatabase = new LinkedHashMap<>();

    /**
     * The next free sprite id.
     */
    private int mID = 1;

    /**
     * Load a file with indexing information.
     *
     * @param url The indexing file.
     * @throws IOException If can't load the file.
     */
    public void load(String url) throws IOException {
        // "maps/all.ind" gives "IND"; a path with no dot gives lastIndexOf -1, so the whole path
        // upper-cased becomes the key.
        String format = url.substring(url.lastIndexOf('.') + 1).toUpperCase();
        try (InputStream is = new FileInputStream(url)) {
            Map<Integer, Node> database = REPOSITORIES.get(format).load(is);

            // The map is cleared only after the whole file was read, so a failed read leaves the
            // current database as it was.
            mDatabase.clear();
            mDatabase.putAll(database);
            // The next free id is recomputed from the loaded keys; the cursor stored in the file
            // is not used for it.
            updateRefId();
        }
    }

    /**
     * Save the indexing information, in the current state, to a file.
     *
     * @param url The indexing file.
     * @throws IOException If can't save the file.
     */
    public void save(String url) throws IOException {
        String format = url.substring(url.lastIndexOf('.') + 1).toUpperCase();
        try (OutputStream os = new FileOutputStream(url)) {
            REPOSITORIES.get(format).save(os, mID, mDatabase);
        }
    }

    /**
     * Add a new sprite to the indexing database, replacing any existing one with the same id.
     *
     * @param id     The sprite or animation unique id.
     * @param sprite The sprite or animation properties.
     */
    public void add(final int id, Node sprite) {
        // The next free id is not advanced here, so a later addTail may use an id already given by
        // this method.
        mDatabase.put(id, sprite);
    }

    /**
     * Add a new sprite at the end of the indexing database.
     *
     * @param sprite The sprite or animation properties.
     * @return The sprite or animation unique id.
     */
    public int addTail(Node sprite) {
        // With mID 5 the node is stored under 5, 5 is returned and mID becomes 6.
        add(mID, sprite);
        return mID++;
    }

    /**
     * Find a sprite by id.
     *
     * @param id The sprite or animation unique id.
     * @return A optional value of the sprite or animation.
     */
    public Optional<Node> find(final int id) {
        return Optional.ofNullable(mDatabase.get(id));
    }

    /**
     * Removes the currently mapped value for a key from this map if it is present,
     * returns the value removed, or an empty optional if the map did not contain any
     * mapping for the key.
     *
     * @param id The sprite or animation unique id.
     * @return A optional value of the sprite or animation.
     */
    public Optional<Node> remove(final int id) {
        final Optional<Node> node = Optional.ofNullable(mDatabase.remove(id));
        // Only removing the last handed-out id recomputes the next free id; removing a lower id
        // leaves a gap that addTail never reuses.
        if (id == mID - 1) {
            updateRefId();
        }
        return node;
    }

    /**
     * Removes the mapping associated to the last id handed out and returns
     * the value removed, or an empty optional if there was none.
     *
     * @return A optional value of the sprite or animation.
     */
    public Optional<Node> removeTail() {
        // With mID 6 this removes id 5 and leaves mID at 5, so the next addTail reuses 5. The
        // check in remove does not fire, because mID is already lowered.
        return remove(--mID);
    }

    /**
     * Removes all of the database.
     */
    public void removeAll() {
        mID = 1;
        mDatabase.clear();
    }

    /**
     * Returns the backing map itself, so edits through it do not adjust the next free id.
     */
    public Map<Integer, Node> getAll() {
        return mDatabase;
    }

    /**
     * Look for the next id inside the database.
     */
    private void updateRefId() {
        // Starts from 1, so an empty database yields 2 and keys {1, 3} yield 4.
        mID = 1;
        mDatabase.forEach((id, value) -> mID = id > mID ? id : mID);
        mID++;
    }

    public static class Node {

    }

    /**
     * Collision box as four floats in x1, y1, x2, y2 order, the same order read and write use.
     */
    public static final class Boundaries {

        public final float mX1, mY1, mX2, mY2;

        /**
         * Reads 16 little-endian bytes in the order write produces them.
         */
        public Boundaries(LittleEndianDataInputStream is) throws IOException {
            this(is.readFloat(), is.readFloat(), is.readFloat(), is.readFloat());
        }

        /**
         * Create a container for the collision boundaries.
         *
         * @param x1 The x origin position relative to the sprite position.
         * @param y1 The y origin position relative to the sprite position.
         * @param x2 The x destination position relative to the sprite position.
         * @param y2 The y destination position relative to the sprite position.
         */
        public Boundaries(float x1, float y1, float x2, float y2) {
            mX1 = x1;
            mY1 = y1;
            mX2 = x2;
            mY2 = y2;
        }

        public void write(LittleEndianDataOutputStream os) throws IOException {
            os.writeFloat(mX1);
            os.writeFloat(mY1);
            os.writeFloat(mX2);
            os.writeFloat(mY2);
        }
    }

    public static final class Sprite extends Node {

        private String mFilename;
        private int mX, mY, mWidth, mHeight;
        private Boundaries mBoundaries;

        /**
         * Create a container for the sprite properties.
         *
         * @param filename The unique sprite filename without extension.
         * @param x        The x origin position.
         * @param y        The y origin position.
         * @param width    The sprite width.
         * @param height   The sprite height.
         */
        public Sprite(String filename, int x, int y, int width, int height) {
            mFilename = filename;
            mX = x;
            mY = y;
            mWidth = width;
            mHeight = height;
            // Without explicit boundaries the collision box is all zeros.
            mBoundaries = new Boundaries(0.0f, 0.0f, 0.0f, 0.0f);
        }

        /**
         * Create a container for the sprite properties.
         *
         * @param filename   The unique sprite filename without extension.
         * @param x          The x origin position.
         * @param y          The y origin position.
         * @param width      The sprite width.
         * @param height     The sprite height.
         * @param boundaries The collision boundaries.
         */
        public Sprite(String filename, int x, int y, int width, int height, Boundaries boundaries) {
            mFilename = filename;
            mX = x;
            mY = y;
            mWidth = width;
            mHeight = height;
            mBoundaries = boundaries;
        }

        public String getFilename() {
            return mFilename;
        }

        public int getX() {
            return mX;
        }

        public int getY() {
            return mY;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public Boundaries getBoundaries() {
            return mBoundaries;
        }
    }

    /**
     * The sprite id array is kept as given and returned as is, not copied.
     */
    public static final class Animation extends Node {

        private int[] mSprites;
        private float mSpeed;

        public Animation(int[] sprites, float speed) {
            mSprites = sprites;
            mSpeed = speed;
        }

        public int[] getSprites() {
            return mSprites;
        }

        public float getSpeed() {
            return mSpeed;
        }

    }
}
