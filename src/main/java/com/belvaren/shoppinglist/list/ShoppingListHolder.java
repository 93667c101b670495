package com.belvaren.shoppinglist.list;

/**
 * Shopping list UI interface.
 */
public interface ShoppingListHolder
{
    /**
     * Sets the list id.
     */
    void setListId(long id);

    /**
     * Sets the next list id.
     */
    void setNextListId(long id);

    /**
     * Launches voice recognition.
     */
    void launchVoiceRecognition();

    /**
     * Updates the UI.
     */
    void updateUI();

    /**
     * Updates the total price.
     */
    void updateTotalPrice();
}
