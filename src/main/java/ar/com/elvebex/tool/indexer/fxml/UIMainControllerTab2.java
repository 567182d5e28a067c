package ar.com.elvebex.tool.indexer.fxml;

import ar.com.elvebex.tool.indexer.Indexer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.animation.AnimationTimer;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;

/**
 * Tab 2 controller. It lists registered ids, shows a selected sprite cropped from its image, and
 * loops a selected animation.
 */
public final class UIMainControllerTab2 implements Initializable
{
    @FXML private Canvas wViewer;
    /**
     * Items are the shared UIMainModel list, so registrations from tab 1 appear here directly.
     */
    @FXML private ListView<Integer> wCollection;
    
    private Animator mAnimator = new Animator();
    
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        final ContextMenu wMenu = new ContextMenu();
        
        // Menu del boton Borrar;
        final MenuItem wItemDelete = new MenuItem();
        wItemDelete.textProperty().setValue("Borrar");
        // The selection is copied first, because removing items changes the live selected-items
        // list while it is being read.
        wItemDelete.setOnAction((ActionEvent event) -> 
        {   
            // Obtiene todos los elementos seleccionados;
            final List<Integer> list = new ArrayList<>(this.wCollection.getSelectionModel().getSelectedItems());

            // Borra cada uno;
            list.forEach(Indexer.INSTANCE::remove);

            // Borra de la lista grafica;
            this.wCollection.getItems().removeAll(list);
        });
        
        // Menu del boton Animado;
        final MenuItem wItemAnimation = new MenuItem();
        wItemAnimation.textProperty().setValue("Animar");
        // An animation needs at least two selected ids, and they are stored in selection order.
        // Speed is count * 1000 / 18 ms in integer division, so 6 frames give 333 ms per loop,
        // which is 18 frames per second.
        wItemAnimation.setOnAction((ActionEvent event) -> 
        {
            // Obtiene todos los elementos seleccionados;
            final List<Integer> list = new ArrayList<>(this.wCollection.getSelectionModel().getSelectedItems());
            
            // Si hay al menos mas de un elemento;
            if (list.size() > 1)
            {
                // Calcula la velocidad en milisegundos para una animacion de 18 frames/seg;
                final float SPEED = (list.size() * 1000) / 18;

                // Agrega una animacion a la lista;
                UIMainModel.INSTANCE.getNodes().add
                (
                    Indexer.INSTANCE.addTail
                    (
                        new Indexer.Animation
                        (
                            // Contrae los elementos en un array de int;
                            list.stream().mapToInt(i -> i).toArray(), SPEED
                        )
                    )
                );
            }
        });
        
        // Agrega los menu items al menu;
        wMenu.getItems().addAll
        (
            wItemAnimation,
                
            new SeparatorMenuItem(),
            
            wItemDelete
        );
        
        // Asigna el menu a la lista grafica;
        this.wCollection.setContextMenu(wMenu);
        
        // Vincula la lista a la grafica con el modelo;
        this.wCollection.setItems(UIMainModel.INSTANCE.getNodes());
        
        // Configura para el uso de multiples elementos;
        this.wCollection.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        // Al cambiar el elemento seleccionado, lo renderiza;
        this.wCollection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> 
        {
            // A sprite stops any running animation. An animation resets the clock and frame index
            // before starting, so the first delta is measured from the moment of selection. An
            // empty selection draws nothing.
            Optional.ofNullable(this.wCollection.getSelectionModel().getSelectedItem()).flatMap(Indexer.INSTANCE::find).ifPresent(node -> 
            { 
                // Si es un sprite;
                if (node instanceof Indexer.Sprite) 
                { 
                    // Detiene la animacion en curso;
                    this.mAnimator.stop();
                    
                    // Renderiza el sprite;
                    this.handleDrawNode((Indexer.Sprite) node); 
                }
                // Si es una animacion;
                else
                {
                    // Reinicia los parametros de la animacion;
                    this.mAnimator.mLast      = System.nanoTime();
                    this.mAnimator.mFrame     = 0;
                    this.mAnimator.mSelection = (Indexer.Animation) node;
                    
                    // Inicia el timer;
                    this.mAnimator.start();
                } 
            });
        });
    }
    
    /**
     * Renderiza un sprite;
     * @param node
     */
    private void handleDrawNode(Indexer.Sprite node)
    {
        // Debug;
        System.out.println(String.format("%s/%s.%s", Configuration.getAnimationFolder(), node.getFilename(), Configuration.getAnimationExtension()));
        
        // Carga la textura;
        final Image image = new Image("file:" + String.format("%s/%s.%s", Configuration.getAnimationFolder(), node.getFilename(), Configuration.getAnimationExtension()));

        // Ajusta el tamaño del canvas a la imagen;
        this.wViewer.setWidth(image.getWidth());
        // The viewer takes the full image size, but only the sprite rectangle is drawn, at 0,0;
        // the rest stays cleared.
        this.wViewer.setHeight(image.getHeight());

        // Clear el canvas;
        this.wViewer.getGraphicsContext2D().clearRect(0, 0, this.wViewer.getWidth(), this.wViewer.getHeight());

        // Dibuja el sprite segun su origen de coordenadas y su ancho y alto;
        this.wViewer.getGraphicsContext2D().drawImage(image, node.getX(), node.getY(), node.getWidth(), node.getHeight(), 0, 0, node.getWidth(), node.getHeight());
    }
    
    /**
     * Animator;
     */
    private final class Animator extends AnimationTimer
    {
        /**
         * mLast is the previous pulse in ns and mFrame is a fractional frame index. mSelection
         * must be set before start, because handle reads it directly.
         */
        public long mLast      = 0;
        public float mFrame     = 0;
        public Indexer.Animation mSelection = null;
        
        /**
         * Advances by elapsed ms * frames / speed, where speed is one full loop in ms. For
         * example, 16 ms with 6 frames at 333 gives about 0.29 frames. On wrap, the fraction is
         * dropped before the modulo.
         */
        @Override
        public void handle(long now) 
        {
            // Cantidad de milisegundos transcurridos;
            final long delta = TimeUnit.MILLISECONDS.convert(now - this.mLast, TimeUnit.NANOSECONDS);
            
            // Incrementa proporcional la velocidad;
            this.mFrame += (delta * this.mSelection.getSprites().length / this.mSelection.getSpeed());
            
            // Si hay que reiniciar;
            if (this.mFrame >= this.mSelection.getSprites().length) 
            {
                // Corrige la cantidad de sprites para el efecto loop;
                this.mFrame = (int) this.mFrame % this.mSelection.getSprites().length;
            }
            
            // Obtiene el sprite y lo renderiza;
            Indexer.INSTANCE.find
            (
                this.mSelection.getSprites()[(int) this.mFrame]
            ).ifPresent(sprite -> UIMainControllerTab2.this.handleDrawNode((Indexer.Sprite) sprite) );
            
            // Guarda el tiempo del ultimo frame;
            this.mLast = now;
        }
    }
}
