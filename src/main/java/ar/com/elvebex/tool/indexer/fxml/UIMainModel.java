package ar.com.elvebex.tool.indexer.fxml;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Single id list shared by both tabs; tab 1 adds to it and tab 2 displays it.
 */
public final class UIMainModel 
{
    // Instancia unica;
    public static final UIMainModel INSTANCE = new UIMainModel();
    
    // Coleccion de nodos;
    private final ObservableList<Integer> mNodes = FXCollections.observableArrayList();
    
    /**
     * Devuelve la coleccion de nodos;
     * @return 
     */
    public ObservableList<Integer> getNodes()
    {
        return this.mNodes;
    }
}
