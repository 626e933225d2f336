package com.solrobex.payclient;

import com.ecc.emp.data.KeyedCollection;
import com.solrobex.payclient.core.PayclientInterfaceUtil;

/**
 * The library's example: sends businessCode and name=value pairs to the gateway and prints the
 * checked reply. Arguments: businessCode name=value...
 */
public class PayclientExample {

    public static void main(String[] args) throws Exception {
        KeyedCollection input = new KeyedCollection();
        input.setName("input");
        for (int i = 1; i < args.length; i++) {
            int index = args[i].indexOf('=');
            input.addDataField(args[i].substring(0, index), args[i].substring(index + 1));
        }
        KeyedCollection output = new PayclientInterfaceUtil().execute(input, args[0]);
        System.out.println(output);
    }
}
