package com.welvemex.client.game;

/**
 * Is told when a context's credits, income, lives or pause change.
 */
public interface ContextListener {
	void onContextCreditsChanged(Context context);

	void onContextIncomeChanged(Context context);

	void onContextLivesChanged(Context context);

	void onContextPaused(Context context, boolean paused);
}
