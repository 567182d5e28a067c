package ar.com.elvebex.tool.indexer.fxml;

import ar.com.elvebex.tool.indexer.Indexer;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.animation.AnimationTimer;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.converter.IntegerStringConverter;

import org.controlsfx.control.StatusBar;

/**
 * Tab 1 controller. It loads an image and moves a cursor over it. The cursor is mCursorLengthX by
 * mCursorLengthY cells, each mCursorSizeX by mCursorSizeY pixels. A left click registers every
 * cell as a sprite. mFilename[0] is the index file path and mFilename[1] is the image path.
 */
public final class UIMainControllerTab1 implements Initializable
{
    // Tipo de cursor agarrado;
    private static final int CURSOR_MODE_GRABBED = 1;
    
    // Tipo de cursor grillado;
    private static final int CURSOR_MODE_GRID = 2;
    
    // Controles de la vista;
    @FXML private TextField wFieldCursorPixelX;
    @FXML private TextField wFieldCursorPixelY;
    @FXML private TextField wFieldCursorLengthX;
    @FXML private TextField wFieldCursorLengthY;
    @FXML private Canvas wCanvas;
    @FXML private StatusBar wFooter;
    @FXML private ScrollPane wView;
    
    // Archivo;
    private final String[] mFilename = new String[2];
    
    // Imagen;
    private Image mImage;
    
    // Cursor;
    private int mCursorX = 0;
    private int mCursorY = 0;
    /**
     * Cell size in pixels and cell count per axis. The text fields edit them, and IntegerFilter
     * keeps them in 1..4096, so the grid loops always advance. mCursorX and mCursorY hold the
     * cursor centre in image pixels, not its corner.
     */
    private int mCursorSizeX = 32;
    private int mCursorSizeY = 32;
    private int mCursorLengthX = 1;
    private int mCursorLengthY = 1;
    /**
     * Bit set. CURSOR_MODE_GRABBED (1) freezes the cursor and CURSOR_MODE_GRID (2) snaps the
     * cursor and draws the grid. It starts with neither bit set.
     */
    private int mCursorMode = 0;
    
    /**
     * Inicializa;
     * @param location
     * @param resources 
     */
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // TextFormatter posicion cursor X;
        this.wFieldCursorPixelX.setTextFormatter(new TextFormatter<>(new IntegerStringConverter(), this.mCursorSizeX, new IntegerFilter(1, 4096)));
        // Despite its name, this field sets the cell width, not a position. The filter only passes
        // digit text whose resulting value is in 1..4096.
        this.wFieldCursorPixelX.textProperty().addListener((observable, oldValue, newValue) ->
        {
            this.mCursorSizeX = Integer.valueOf(newValue);
        });
        
        // TextFormatter posicion cursor Y;
        this.wFieldCursorPixelY.setTextFormatter(new TextFormatter<>(new IntegerStringConverter(), this.mCursorSizeY, new IntegerFilter(1, 4096)));
        // This field sets the cell height.
        this.wFieldCursorPixelY.textProperty().addListener((observable, oldValue, newValue) ->
        {
            this.mCursorSizeY = Integer.valueOf(newValue);
        });
        
        // TextFormatter longitud cursor X;
        this.wFieldCursorLengthX.setTextFormatter(new TextFormatter<>(new IntegerStringConverter(), this.mCursorLengthX, new IntegerFilter(1, 4096)));
        this.wFieldCursorLengthX.textProperty().addListener((observable, oldValue, newValue) ->
        {
            this.mCursorLengthX = Integer.valueOf(newValue);
        });
        
        // TextFormatter longitud cursor Y;
        this.wFieldCursorLengthY.setTextFormatter(new TextFormatter<>(new IntegerStringConverter(), this.mCursorLengthY, new IntegerFilter(1, 4096)));
        this.wFieldCursorLengthY.textProperty().addListener((observable, oldValue, newValue) ->
        {
            this.mCursorLengthY = Integer.valueOf(newValue);
        });
        
        // Color cursor;
        this.wCanvas.getGraphicsContext2D().setStroke(Color.RED);
        // The fill uses the stroke colour at 0.35 alpha so the image stays visible under the
        // filled cells.
        this.wCanvas.getGraphicsContext2D().setFill(Color.color(Color.RED.getRed(), Color.RED.getGreen(), Color.RED.getBlue(), 0.35f));
        
        // Arrastrar archivo;
        this.wView.setOnDragDropped((DragEvent event) ->
        {
            // Only the first dropped file is used. Its path goes to mFilename[1], which
            // registration later uses to name the sprites. The canvas is resized to the image so
            // the grid and cursor cover all of it.
            if (event.getDragboard().hasFiles())
            {
                // Crea la imagen;
                this.mImage = new Image("file:" + (this.mFilename[1] = event.getDragboard().getFiles().get(0).getAbsolutePath()));
                
                // Ajusta el canvas;
                this.wCanvas.setWidth(this.mImage.getWidth());
                this.wCanvas.setHeight(this.mImage.getHeight());
                
                // Completado;
                event.setDropCompleted(true);
            }
            else event.setDropCompleted(false);
            
            // Consume el evento;
            event.consume();
        });
        
        // Arrastrar mouse;
        this.wView.setOnDragOver((DragEvent event) ->
        {
            // Files are accepted as COPY; any other content is refused.
            if (event.getDragboard().hasFiles()) event.acceptTransferModes(TransferMode.COPY);
            else event.consume();
        });
        
        // Timer de 120 frames/seg;
        final AnimationTimer animation = new AnimationTimer() 
        {
            // Zero, so the first pulse always draws.
            private long mTime = 0;
            
            /**
             * Maneja la accion del timer;
             * @param now Marca de tiempo del frame en nanosegundos.
             */
            @Override
            public void handle(long now) 
            {
                // Pulses less than 8 ms (8,000,000 ns) after the last drawn one are skipped, which
                // caps redraws at about 125 per second.
                if ((now - this.mTime) < 8000000L) return;
                this.mTime = now;
                
                // Referencia al gc del canvas;
                final GraphicsContext render = UIMainControllerTab1.this.wCanvas.getGraphicsContext2D();
                
                // Limpia el canvas;
                render.clearRect(0, 0, UIMainControllerTab1.this.wCanvas.getWidth(), UIMainControllerTab1.this.wCanvas.getHeight());
                
                // Si hay una imagen, dibuja el cursor grillado o agarrado;
                if (UIMainControllerTab1.this.mImage != null) 
                {
                    // Dibuja la imagen;
                    render.drawImage(UIMainControllerTab1.this.mImage, 0, 0);

                    // Si hay que renderizar la grilla de tamaño del cursor;
                    if ((UIMainControllerTab1.this.mCursorMode & CURSOR_MODE_GRID) != 0) 
                    {
                        // Pinta una grilla del tamaño del cursor;
                        for (int x = 0, x2 = (int) UIMainControllerTab1.this.mImage.getWidth(); x < x2; x += UIMainControllerTab1.this.mCursorSizeX) 
                        {
                            // The grid covers the whole image, starting at its origin, in steps of
                            // one cell.
                            for (int y = 0, y2 = (int) UIMainControllerTab1.this.mImage.getHeight(); y < y2; y += UIMainControllerTab1.this.mCursorSizeY) 
                            {
                                render.strokeRect(x, y, UIMainControllerTab1.this.mCursorSizeX, UIMainControllerTab1.this.mCursorSizeY);
                            }
                        }
                    }

                    // Posicion punto superior izquierdo del cursor;
                    final int centerX = UIMainControllerTab1.this.mCursorX - (UIMainControllerTab1.this.mCursorSizeX * UIMainControllerTab1.this.mCursorLengthX / 2);
                    final int centerY = UIMainControllerTab1.this.mCursorY - (UIMainControllerTab1.this.mCursorSizeY * UIMainControllerTab1.this.mCursorLengthY / 2);
                    
                    // Si la grilla esta activa, rellena el cursor;
                    if ((UIMainControllerTab1.this.mCursorMode & CURSOR_MODE_GRID) != 0) 
                    {
                        // Grid mode fills each cell; the other mode only outlines the cells.
                        for (int x = 0; x < UIMainControllerTab1.this.mCursorLengthX; x++)
                        {
                            for (int y = 0; y < UIMainControllerTab1.this.mCursorLengthY; y++)
                            {
                                render.fillRect(centerX + x * UIMainControllerTab1.this.mCursorSizeX, centerY + y * UIMainControllerTab1.this.mCursorSizeY, UIMainControllerTab1.this.mCursorSizeX, UIMainControllerTab1.this.mCursorSizeY);
                            }
                        }
                    }
                    // Si no, dibuja solo el contorno del cursor;
                    else
                    {
                        for (int x = 0; x < UIMainControllerTab1.this.mCursorLengthX; x++)
                        {
                            for (int y = 0; y < UIMainControllerTab1.this.mCursorLengthY; y++)
                            {
                                render.strokeRect(centerX + x * UIMainControllerTab1.this.mCursorSizeX, centerY + y * UIMainControllerTab1.this.mCursorSizeY, UIMainControllerTab1.this.mCursorSizeX, UIMainControllerTab1.this.mCursorSizeY);
                            }
                        }
                    }
                }
            }
        };
        
        // Inicia el timer;
        animation.start();
    }
    
    /**
     * Maneja el menu -> nuevo/new;
     * @param event 
     */
    @FXML private void handleMenuNew(ActionEvent event)
    {
        // Borra todas las animaciones y sprites;
        Indexer.INSTANCE.removeAll();
        
        // Borra todos los ID;
        UIMainModel.INSTANCE.getNodes().clear();
        
        // Olvida el archivo abierto, asi guardar pregunta donde;
        this.mFilename[0] = null;
    }
    
    /**
     * Maneja el menu -> abrir/open;
     * @param event 
     */
    @FXML private void handleMenuOpen(ActionEvent event)
    {
        // Crea el dialogo;
        final FileChooser chooser = new FileChooser();
        // The dialog opens in the process working directory and lists only .ind files.
        chooser.setInitialDirectory(new File(System.getProperty("user.dir")));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Binario (*.ind)", "*.ind"));
        
        // The path is stored in mFilename[0] only after load succeeds, so a failed open leaves
        // Save on the file that was open. On success the node list is rebuilt from the loaded ids.
        try
        {
            // Muestra el dialogo de archivo;
            final File file = chooser.showOpenDialog(null);
            
            // Si corresponde;
            if (file != null)
            {
                // Carga el archivo;
                Indexer.INSTANCE.load(file.getAbsolutePath());
                this.mFilename[0] = file.getAbsolutePath();
                // Borra todos los ID;
                UIMainModel.INSTANCE.getNodes().clear();
                // Agrega todos los ID;
                UIMainModel.INSTANCE.getNodes().addAll(Indexer.INSTANCE.getAll().keySet());
            }
        }
        catch (Exception exception)
        {
            // Any failure is shown in the status bar and does not propagate.
            this.wFooter.setText("Error! - " + exception.toString() + " - " + exception.getMessage());
        }
    }
    
    /**
     * Maneja el menu -> abrir imagen/open image;
     * @param event 
     */
    @FXML private void handleMenuOpenImage(ActionEvent event)
    {
        // Crea el dialogo;
        final FileChooser chooser = new FileChooser();
        // Same image types offered for loading as through drag and drop.
        chooser.setInitialDirectory(new File(System.getProperty("user.dir")));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Imagenes", "*.bmp", "*.png", "*.jpg"));
        
        try
        {
            // Muestra el dialogo;
            final File file = chooser.showOpenDialog(null);
            
            // Si corresponde;
            if (file != null)
            {
                // Carga la imagen;
                this.mImage = new Image("file:" + (this.mFilename[1] = file.getAbsolutePath()));
                
                // Ajusta el canvas;
                this.wCanvas.setWidth(this.mImage.getWidth());
                this.wCanvas.setHeight(this.mImage.getHeight());
            }
        }
        catch (Throwable exception)
        {
            this.wFooter.setText("Error! - " + exception.toString() + " - " + exception.getMessage());
        }
    }
    
    /**
     * Maneja el menu -> guardar/save;
     * @param event 
     */
    @FXML private void handleMenuSave(ActionEvent event)
    {
        // Without a known index file, Save behaves as Save As. Open and Save As are what set
        // mFilename[0], and New clears it.
        try
        {
            // Si no hay archivo;
            if (this.mFilename[0] == null) this.handleMenuSaveAs(event);
            
            // Si hay que guardar;
            else Indexer.INSTANCE.save(this.mFilename[0]);
        }
        catch (Throwable exception)
        {
            this.wFooter.setText("Error! - " + exception.toString() + " - " + exception.getMessage());
        }
    }
    
    /**
     * Maneja el menu -> guardar como/save as;
     * @param event 
     */
    @FXML private void handleMenuSaveAs(ActionEvent event)
    {
        // Crea el dialogo;
        final FileChooser chooser = new FileChooser();
        chooser.setInitialDirectory(new File(System.getProperty("user.dir")));
        // After a successful save the chosen path becomes the target of later plain Saves.
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Binario (*.ind)", "*.ind"));
        
        try
        {
            // Muestra el dialogo;
            final File file = chooser.showSaveDialog(null);
            
            // Si corresponde;
            if (file != null)
            {
                // Guarda el archivo;
                Indexer.INSTANCE.save(this.mFilename[0] = file.getAbsolutePath());
            }
        }
        catch (Throwable exception)
        {
            this.wFooter.setText("Error! - " + exception.toString() + " - " + exception.getMessage());
        }
    }
    
    /**
     * Maneja el menu -> salir/exit;
     * @param event 
     */
    @FXML private void handleMenuExit(ActionEvent event) 
    {
        // Abandona la aplicacion;
        System.exit(0);
    }

    /**
     * Maneja el checkbox de grilla;
     * @param event
     */
    @FXML private void handleRenderPropertyGridChange(ActionEvent event)
    {
        // Devuelve el estado del checkbox;
        final boolean isActivated = ((CheckBox) event.getSource()).isSelected();
        
        // Si esta activo;
        if (isActivated) this.mCursorMode |= CURSOR_MODE_GRID;
        // Si noe esta activo;
        else this.mCursorMode &= ~CURSOR_MODE_GRID;
    }

    /**
     * Maneja el colorpicker de grilla;
     * @param event
     */
    @FXML private void handleRenderPropertyColorChange(ActionEvent event)
    {
        // Devuelve el color seleccionado;
        final Color color = ((ColorPicker) event.getSource()).getValue();
        
        // Pone el color de la grilla y el fill;
        this.wCanvas.getGraphicsContext2D().setStroke(color);
        this.wCanvas.getGraphicsContext2D().setFill(Color.color(color.getRed(), color.getGreen(), color.getBlue(), 0.35f));
    }
    
    /**
     * Maneja el evento click en el canvas;
     * @param event
     */
    @FXML private void handleRenderCanvasMousePressed(MouseEvent event)
    {
        // Switch de botones;
        switch (event.getButton())
        {
            case PRIMARY:
                // Registration requires an image, and loading an image is also what sets
                // mFilename[1].
                if (this.mImage != null)
                {
                    this.handleActionRegistration();
                }
                break;

            case SECONDARY: 
                // Toggles only the GRABBED bit, freezing or releasing the cursor; the grid bit is
                // left unchanged.
                this.mCursorMode ^= CURSOR_MODE_GRABBED;
                break;
        }
    }
    
    /**
     * Maneja el evento mover el mouse en el canvas;
     * @param event
     */
    @FXML private void handleRenderCanvasMouseMove(MouseEvent event)
    {
        // The cursor follows the mouse only while it is not grabbed.
        if (this.mImage != null)
        {
            // Si el cursor no esta agarrado, mueve el cursor;
            if ((this.mCursorMode & CURSOR_MODE_GRABBED) == 0) 
                this.handleActionMove(event.getX(), event.getY());
        }
    }

    /**
     * Maneja el evento de registro de la imagen;
     */
    private void handleActionRegistration()
    {
        // Extrae el nombre del archivo sin path ni extension;
        final String name = this.mFilename[1].substring(this.mFilename[1].lastIndexOf(File.separatorChar) + 1, this.mFilename[1].lastIndexOf('.'));
                
        // Posicion punto superior izquierdo del cursor;
        final int xOrigin = this.mCursorX - (this.mCursorLengthX * this.mCursorSizeX) / 2;
        // Same top-left formula as the drawing code, so the registered cells match the cells
        // shown.
        final int yOrigin = this.mCursorY - (this.mCursorLengthY * this.mCursorSizeY) / 2;

        // Para cada elemento del grillado;
        for (int y = 0; y < this.mCursorLengthY; y++)
        {
            // Cells are registered row by row, left to right. Each one becomes its own sprite and
            // its id is appended to the node list. All of them share one name: the image path text
            // between the last platform separator and the last dot. For example, /art/100.png
            // gives 100.
            for (int x = 0; x < this.mCursorLengthX; x++)
            {
                // Lo convierte a pixel;
                final int x1 = xOrigin + x * this.mCursorSizeX;
                // Texture coordinates are the cell corners divided by the image size. For example,
                // a cell at x 64 and width 32 on a 256-wide image spans u 0.25 to 0.375.
                final int y1 = yOrigin + y * this.mCursorSizeY;

                // Calcula las coordenadas de textura;
                // Dos puntos: Superior izquierdo e inferior derecho;
                final Indexer.Boundaries boundaries = new Indexer.Boundaries((float) x1 / (float) this.mImage.getWidth(), (float) y1 / (float) this.mImage.getHeight(), (float) (x1 + this.mCursorSizeX) / (float) this.mImage.getWidth(), (float) (y1 + this.mCursorSizeY) / (float) this.mImage.getHeight());

                // Crea un registro del sprite;
                UIMainModel.INSTANCE.getNodes().add(Indexer.INSTANCE.addTail(new Indexer.Sprite(name, x1, y1, this.mCursorSizeX, this.mCursorSizeY, boundaries)));
            }
        }
    }
    
    /**
     * Maneja el evento mover el cursor;
     * @param x
     * @param y 
     */
    private void handleActionMove(double x, double y)
    {
        // Si esta forzado el grillado;
        if ((this.mCursorMode & CURSOR_MODE_GRID) != 0)
        {
            // Snaps to the cell under the mouse, then shifts by half the span so the cursor corner
            // sits on that cell's corner. For example, size 32, length 2 and mouse x 70 give cell
            // 64, centre 96 and left edge 64.
            x = (int) (x / this.mCursorSizeX) * this.mCursorSizeX + (this.mCursorSizeX * this.mCursorLengthX / 2);
            y = (int) (y / this.mCursorSizeY) * this.mCursorSizeY + (this.mCursorSizeY * this.mCursorLengthY / 2);
        }
        
        // Cursor edges around the requested centre, used for clamping.
        final int x1 = (int) (x - this.mCursorSizeX * this.mCursorLengthX / 2);
        final int y1 = (int) (y - this.mCursorSizeY * this.mCursorLengthY / 2);
        final int x2 = (int) (x + this.mCursorSizeX * this.mCursorLengthX / 2);
        final int y2 = (int) (y + this.mCursorSizeY * this.mCursorLengthY / 2);
        
        // Clamping keeps the cursor inside the image. If the span is wider than the image, the
        // left and top clamp wins because it is checked first. Without an image only the left and
        // top edges are enforced.
        final int x0;
        final int y0;
        
        // Posicion X;
        if (x1 < 0) x0 = this.mCursorSizeX * this.mCursorLengthX / 2;
        else if (this.mImage != null && x2 > this.mImage.getWidth()) x0 = (int) this.mImage.getWidth() - this.mCursorSizeX * this.mCursorLengthX / 2;
        else x0 = (int) x;
        
        // Posicion Y;
        if (y1 < 0) y0 = this.mCursorSizeY * this.mCursorLengthY / 2;
        else if (this.mImage != null && y2 > this.mImage.getHeight()) y0 = (int) this.mImage.getHeight() - this.mCursorSizeY * this.mCursorLengthY / 2;
        else y0 = (int) y;
        
        // Actualiza la posicion del cursor;
        this.mCursorX = x0;
        this.mCursorY = y0;
    }
    
    /**
     * Utilizado para validar datos ingresados con formatters;
     */
    private static final class IntegerFilter implements UnaryOperator<TextFormatter.Change>
    {
        /**
         * Text filter for the numeric fields. "\\d*" also matches empty text, which is what a
         * deletion carries, so deletions still reach the range check; a deletion that empties the
         * field is rejected like an out-of-range value.
         */
        private static final Pattern DIGIT_PATTERN = Pattern.compile("\\d*");
        private final int mMinimum;
        private final int mMaximum;
        
        public IntegerFilter(int minimum, int maximum)
        {
            this.mMinimum = minimum;
            this.mMaximum = maximum;
        }
        
        @Override
        public TextFormatter.Change apply(TextFormatter.Change textChange) 
        {
            // Permite solo digitos;
            // Y que el valor este entre este rango;
            
            final TextFormatter.Change change = DIGIT_PATTERN.matcher(textChange.getText()).matches() ? textChange : null;
            
            if (change != null)
            {
                // The range check uses the whole resulting text, not just the typed part. For
                // example, typing 0 after 4096 gives 40960, which is rejected.
                // Empty text, or a digit run too long for an int, does not parse and is rejected too.
                final int value;
                try
                {
                    value = Integer.parseInt(textChange.getControlNewText());
                }
                catch (NumberFormatException exception)
                {
                    return null;
                }
                
                // Returning null rejects the edit, so the field keeps its previous text.
                if (value < this.mMinimum || value > this.mMaximum) return null;
            }
            
            return change;
        }
    }
}
