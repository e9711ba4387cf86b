/*
 * Callbacks that let a screen show and hide its loading indicator.
 */
package in.solutions.oto.otohere.views;

public interface loadingListener {
    public void showLoading();
    public void hideLoading();
}
