/*
 * Performs activation off the UI thread. It disables the activation screen, shows a waiting
 * message and sends the request, then always waits about five seconds before re-enabling the
 * screen and choosing a message from the result. A success or retryable result saves the activated
 * state and shows productId or channelId; otherwise payCode is shown together with the status
 * code.
 */
package game;

final class LoaderThread extends Thread {
	@Override
	public final void run() {
		ActivationScreen.DISABLED = true;
		ActivationScreen.message = "请稍等游戏激活中...";
		ActivationScreen.retryable = ActivationScreen.sendActivationRequest();
		try {
            Thread.sleep(5000L);
        }
        catch(Exception exception) { }
        ActivationScreen.retryable = ActivationScreen.retryable || ActivationScreen.statusOk;
        ActivationScreen.DISABLED = false;
        ActivationScreen.retryShown = !ActivationScreen.retryable;
        if(ActivationScreen.statusOk) {
            ActivationScreen.message = null;
            ActivationScreen.message = ActivationScreen.productId;
            ActivationScreen.savedActivated = true;
            ActivationScreen.saveState();
        } else {
            if(ActivationScreen.retryable) {
                ActivationScreen.savedActivated = true;
                ActivationScreen.saveState();
                ActivationScreen.message = null;
                ActivationScreen.message = ActivationScreen.channelId;
            } else {
                // An empty status is shown as -1.
                if(ActivationScreen.getStatus().equals(""))
                    ActivationScreen.setStatus("-1");
                ActivationScreen.message = (new StringBuffer()).append(ActivationScreen.payCode).append("(状态码: ").append(ActivationScreen.getStatus()).append(")").toString();
            }
        }
        ActivationScreen.payPromptShown = false;
	}
}
