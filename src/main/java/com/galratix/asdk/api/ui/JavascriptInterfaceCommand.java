package com.galratix.asdk.api.ui;

import java.util.Map;

/**
 * WebViewのJavaScriptから {@link DmmJavascriptInterface#executeCommand(String, String)} で実行されるコマンド
 */
public interface JavascriptInterfaceCommand {

    /**
     * @param command コマンド名
     * @param params JSONから変換した引数
     */
    void execute(String command, Map<String, Object> params);
}
