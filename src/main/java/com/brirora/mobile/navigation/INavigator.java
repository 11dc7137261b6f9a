package com.brirora.mobile.navigation;

/**
 * Implemented by activities whose screens move through a NavigationManager.
 */
public interface INavigator {
    /**
     * Lets a caller navigate without depending on the concrete activity class.
     */
    NavigationManager getNavigationManager();
}
