/*
 * Copies an Android Message so that the copy holds the same data Bundle object as the original;
 * null input gives null.
 */
package com.prilania.common;

import android.os.Bundle;
import android.os.Message;

public class KMMessage
{
    
    // Public functions
    
    public static Message obtain(Message oldOne)
    {
        Message message = null;
        
        if (oldOne != null)
        {
            Bundle oldData = oldOne.peekData();
            // The bundle is detached while obtain runs, then set back on both messages, so both
            // end up holding this one Bundle instance.
            oldOne.setData(null);
            
            Message newOne = Message.obtain(oldOne);
            oldOne.setData(oldData);
            
            if (newOne != null)
            {
                newOne.setData(oldData);
                message = newOne;
            }
        }
        
        return message;
    }
    
}
