/*
 * Collects a contact's related network as guid and score pairs, appended to a list in call order.
 */
package com.elterix.contacts.android.service;

import java.util.ArrayList;
import java.util.List;

public class ElterixCloudNetwork extends AbstractElterixCloudType {
    private List<ContactNetwork> network = new ArrayList<ContactNetwork>();

    public static class ContactNetwork{
        public String guid;
        public double score;

        public ContactNetwork(String guid, double score) {
            this.guid = guid;
            this.score = score;
        }
    }

   public ElterixCloudNetwork(String guid) {
	   super(guid);
   }

    /**
     * Duplicates are not checked, so the same guid can appear more than once.
     */
    public void addContactNetwork(String guid, double score) {
        network.add(new ContactNetwork(guid, score));
    }

   /**
    * Returns the live list, not a copy.
    */
   public List<ContactNetwork> getAllNetworks() {return network;}

}
