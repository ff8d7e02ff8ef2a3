/*
 * Bridges page JavaScript to native code by routing a command name and a JSON string to a handler
 * registered in commandMap. The owning activity fills the map through getCommandMap after
 * construction. executeCommand, which is annotated so the WebView exposes it, looks up the
 * handler, decodes the JSON into a Map with JSONIC and runs the handler.
 */
package com.galratix.asdk.api.ui;

import android.webkit.JavascriptInterface;

import com.galratix.asdk.core.Log;

import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 *
 * WebViewからコールされて処理をするクラス<br>
 * <br>
 * WebViewからコールされたときはリフレクションが使用されて処理してるみたいなので<br>
 * メソッドを宣言する場合、名前を変えないように注意。
 *
 */
class DmmJavascriptInterface {

    private static final String TAG = DmmJavascriptInterface.class.getPackage().getName();

    /**
     * Webからコールできるコマンドをセットする<br>
     */
    private Map<String, JavascriptInterfaceCommand> commandMap;

    DmmJavascriptInterface() {
        commandMap = new HashMap<String, JavascriptInterfaceCommand>();
    }

    /**
     * WebViewのJavascriptInterfaceに登録されたクラスからJavascriptInterface実行時にコールされる<br>
     * <br>
     * WebViewからコールされたときはリフレクションが使用されて処理してるみたいなので<br>
     * メソッドを宣言する場合、名前を変えないように注意。
     *
     * @param cmd コマンド名
     * @param json JSON形式で渡された引数
     *
     * @see JavascriptInterfaceCommand
     */
    @JavascriptInterface
    public void executeCommand(String cmd, String json) {
        JavascriptInterfaceCommand comm = commandMap.get(cmd);

        Log.d(TAG, "Command: " + cmd);
        Log.d(TAG, "json: "  + json);

        // An unregistered command is only logged; its JSON is never parsed.
        if (comm != null) {
            Map<String, Object> params = JSON.decode(json, Map.class);
            // Handlers run on the thread the WebView uses for JavaScript interface calls, not the
            // UI thread, so any UI work must be posted.
            comm.execute(cmd, params);
        }
    }

    /**
     * Returns the live map, so entries the caller puts in take effect for later executeCommand
     * calls.
     */
    Map<String, JavascriptInterfaceCommand> getCommandMap() {
        return commandMap;
    }
}
