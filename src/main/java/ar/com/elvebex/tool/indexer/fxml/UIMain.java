/*
 * Starts the JavaFX tool: settings load first, then the window is built from the Main.fxml
 * resource and shown.
 */
package ar.com.elvebex.tool.indexer.fxml;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public final class UIMain extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        // Runs before the view loads, so paths built from Configuration already have their folder
        // and extension.
        Configuration.load();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/Main.fxml"));

        stage.setTitle("Mitos Online - Indexador");
        stage.setScene(new Scene(loader.load()));
        stage.setMinWidth(855);
        stage.setMinHeight(655);
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
