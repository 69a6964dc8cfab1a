/*
 * Static entry points that forward order listing and deletion to whichever OrderSession is
 * currently active, failing with OrderException when none is.
 */
package ch.tormelia.service.geoshop.order;

import java.util.Vector;

/**
 * order administration tools
 * static methods only
 */
public class OrderAdmin{
    
	private OrderAdmin(){}

    public static void deleteOrder(int orderno) throws OrderException
    {
        OrderSession.getActiveSession().deleteOrder(orderno);
    }
    
	public static Vector getOrders() throws OrderException
	{
        return OrderSession.getActiveSession().getOrders();
    }

}
