package ar.com.elvebex.tool.indexer;

import ar.com.elvebex.tool.indexer.fxml.Configuration;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.image.Image;

/**
 * Maps a stream to id-to-node entries; save receives the next free id as cursor.
 */
public interface IndexerRepository {

    Map<Integer, Indexer.Node> load(InputStream is) throws IOException;

    void save(OutputStream os, int cursor, Map<Integer, Indexer.Node> database) throws IOException;

    final class Binary implements IndexerRepository {

        /**
         * Older layout without the header. Here x2 and y2 hold width and height in pixels, and the
         * boundaries are derived from the image size. The file starts with the cursor, which load
         * has already read in place of the header, so the stream is at the first record.
         */
        public Map<Integer, Indexer.Node> loadOld(int cursor, LittleEndianDataInputStream is) throws IOException {
            // The cursor only sizes the map.
            final Map<Integer, Indexer.Node> database = new LinkedHashMap<>(cursor);

            // Read all sprites in the file
            while (is.available() > 0) {
                int id = is.readInt();
                int frames = is.readUnsignedShort();

                // Check if it is animation
                if (frames > 1) {
                    int[] index = new int[frames];
                    for (int i = 0; i < frames; ++i) {
                        index[i] = is.readInt();
                    }
                    database.put(id, new Indexer.Animation(index, is.readFloat()));
                } else {
                    // The filename is stored as an int, so only numeric names survive a save.
                    String filename = String.valueOf(is.readInt());
                    // Needs Configuration.load to have run first for the folder and extension.
                    Image image = new Image("file:" + String.format("%s/%s.%s",
                            Configuration.getAnimationFolder(),
                            filename,
                            Configuration.getAnimationExtension()));
                    int x1 = is.readUnsignedShort();
                    int y1 = is.readUnsignedShort();
                    int x2 = is.readUnsignedShort();
                    int y2 = is.readUnsignedShort();
                    // x1 16 and width 32 on a 64-pixel-wide image give 0.25 to 0.75.
                    Indexer.Boundaries boundaries = new Indexer.Boundaries((float) x1 / (float) image.getWidth(),
                            (float) y1 / (float) image.getHeight(),
                            (float) (x1 + x2) / (float) image.getWidth(),
                            (float) (y1 + y2) / (float) image.getHeight());
                    database.put(id, new Indexer.Sprite(filename, x1, y1, x2, y2, boundaries));
                }
            }
            return database;
        }

        @Override
        public Map<Integer, Indexer.Node> load(InputStream raw) throws IOException {
            final LittleEndianDataInputStream is = new LittleEndianDataInputStream(raw);
            // Check description header to avoid version compatibility issues
            final int header = is.readInt();
            if (header != 1718382424) {
                // showAndWait blocks, and JavaFX requires this to run on the application thread.
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Version incorrecta");
                alert.setHeaderText("Se intentara convertir el formato, espere por favor.");
                alert.setContentText(null);
                alert.showAndWait();

                return loadOld(header, is);
            }
            final int cursor = is.readInt();
            final Map<Integer, Indexer.Node> database = new LinkedHashMap<>(cursor);

            // Read all sprites in the file
            while (raw.available() > 0) {
                int id = is.readInt();
                int frames = is.readUnsignedShort();

                // Check if it is animation
                if (frames > 1) {
                    int[] index = new int[frames];
                    for (int i = 0; i < frames; ++i) {
                        index[i] = is.readInt();
                    }
                    database.put(id, new Indexer.Animation(index, is.readFloat()));
                } else {
                    // Java evaluates arguments left to right, so the reads follow the order save
                    // writes: int name, four shorts, four floats.
                    database.put(id, new Indexer.Sprite(
                            String.valueOf(is.readInt()),
                            is.readUnsignedShort(), is.readUnsignedShort(),
                            is.readUnsignedShort(), is.readUnsignedShort(),
                            new Indexer.Boundaries(is)));
                }
            }
            return database;
        }

        @Override
        public void save(OutputStream raw, int cursor, Map<Integer, Indexer.Node> database) throws IOException {
            // Write in very specific format and you can't change the order :(
            final LittleEndianDataOutputStream os = new LittleEndianDataOutputStream(raw);

            // Write the description header for check if the version is correct
            os.writeInt(1718382424);

            // Write the next free id
            os.writeInt(cursor);

            // Write every sprite and animation in the file
            for (Map.Entry<Integer, Indexer.Node> node : database.entrySet()) {
                os.writeInt(node.getKey());
                if (node.getValue() instanceof Indexer.Sprite) {
                    Indexer.Sprite item = (Indexer.Sprite) node.getValue();
                    os.writeShort(0x01);
                    // Integer.valueOf throws NumberFormatException unless the filename is decimal
                    // integer text.
                    os.writeInt(Integer.valueOf(item.getFilename()));
                    // writeShort keeps the low 16 bits and load reads them unsigned, so only
                    // values 0 to 65535 round-trip.
                    os.writeShort(item.getX());
                    os.writeShort(item.getY());
                    os.writeShort(item.getWidth());
                    os.writeShort(item.getHeight());
                    item.getBoundaries().write(os);
                } else {
                    // Any node that is not a Sprite is cast to Animation; a plain Node throws
                    // ClassCastException.
                    Indexer.Animation item = (Indexer.Animation) node.getValue();
                    // The length is written as a short and read back unsigned.
                    os.writeShort(item.getSprites().length);
                    for (int id : item.getSprites()) {
                        os.writeInt(id);
                    }
                    os.writeFloat(item.getSpeed());
                }
            }
        }
    }
}
