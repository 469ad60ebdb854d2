/*
 * Loads one postal address for an account from the content provider and renders it as a single
 * comma-separated line. getAddressByAccount queries the address rows by account_fk and copies the
 * first row into an Address by fixed column positions. Address.toString delegates to
 * formatAddress, which feeds each part in a fixed order through appendAddressPart. A flag is
 * passed from call to call, so a separator is written only between non-empty parts.
 */
package com.lantenex.android.britishgas.providers;

import android.content.ContentResolver;
import android.database.Cursor;

import com.lantenex.android.britishgas.BritishGasApplication;

public final class AddressHelper 
{
    /**
     * Returns null when no row matches account_fk, and only the first row is read when several
     * match. The indexes are positions within Cursors.Address.columns, so reordering that array
     * shifts every field.
     */
    public static Address getAddressByAccount(int accountFK)
    {
        // Uses the application-wide resolver rather than a caller's Context, so this can be called
        // without one.
        ContentResolver contentResolver = BritishGasApplication.getInstance().getContentResolver();
        
        Cursor cursor = contentResolver.query(Cursors.Address.uri,
                Cursors.Address.columns, "account_fk=?", new String[]
                { Integer.toString(accountFK) }, null);

        Address addr = null;

        if (cursor.moveToFirst())
        {
            addr = new Address();
            addr.setPostcode(cursor.getString(7));
            addr.setCountry(cursor.getString(8));
            addr.setContactName(cursor.getString(10));
            addr.setCity(cursor.getString(5));
            addr.setAddressLine1(cursor.getString(2));
            addr.setCounty(cursor.getString(6));
            addr.setNotes(cursor.getString(9));
            addr.setAddressLine3(cursor.getString(4));
            addr.setAddressLine2(cursor.getString(3));
        }

        // The cursor is closed on both the found and the not-found path before returning.
        cursor.close();

        return addr;
    }
    
    /**
     * Format the Address Object to a single line string
     */
    public static String formatAddress(Address addr)
    {
        StringBuffer address = new StringBuffer();
        boolean prevStatus = appendAddressPart(addr.getAddressLine2(), address, false);
        prevStatus = appendAddressPart(addr.getCity(), address, prevStatus);
        prevStatus = appendAddressPart(addr.getAddressLine1(), address, prevStatus);
        prevStatus = appendAddressPart(addr.getAddressLine3(), address, prevStatus);
        prevStatus = appendAddressPart(addr.getCounty(), address, prevStatus);
        prevStatus = appendAddressPart(addr.getCountry(), address, prevStatus);
        prevStatus = appendAddressPart(addr.getPostcode(), address, prevStatus);
        
        if (addr.getNotes() != null)
        {
            prevStatus = appendAddressPart(addr.getNotes(), address, prevStatus);
        }
        
        return address.toString();
    }
    
    /**
     * Writes ", " before the part only if something was already written. It returns true once any
     * part has been appended. A null or empty part leaves both the buffer and the flag unchanged,
     * so skipped parts never produce doubled separators.
     */
    private static boolean appendAddressPart(String line, StringBuffer s, boolean prevStatus)
    {
        if (line != null && line.length() > 0)
        {
            if (prevStatus)
            {
                s.append(", ");
            }
            
            s.append(line);
            
            // previous status is now true
            return true;
        }        
        return prevStatus;
    }

    /**
     * Mutable holder filled field by field. contactName is stored but is not part of the line
     * produced by formatAddress.
     */
    public static final class Address
    {
        private String addressLine1;
        private String addressLine2;
        private String addressLine3;
        private String city;
        private String county;
        private String postcode;
        private String country;
        private String notes;
        private String contactName;
        
        public final String getAddressLine1()
        {
            return addressLine1;
        }
        
        public final void setAddressLine1(String addressLine1)
        {
            this.addressLine1 = addressLine1;
        }
        
        public final String getAddressLine2()
        {
            return addressLine2;
        }
        
        public final void setAddressLine2(String addressLine2)
        {
            this.addressLine2 = addressLine2;
        }
        
        public final String getAddressLine3()
        {
            return addressLine3;
        }
        
        public final void setAddressLine3(String addressLine3)
        {
            this.addressLine3 = addressLine3;
        }
        
        public final String getCity()
        {
            return city;
        }
        
        public final void setCity(String city)
        {
            this.city = city;
        }
        
        public final String getCounty()
        {
            return county;
        }
        
        public final void setCounty(String county)
        {
            this.county = county;
        }
        
        public final String getPostcode()
        {
            return postcode;
        }
        
        public final void setPostcode(String postcode)
        {
            this.postcode = postcode;
        }
        
        public final String getCountry()
        {
            return country;
        }
        
        public final void setCountry(String country)
        {
            this.country = country;
        }
        
        public final String getNotes()
        {
            return notes;
        }
        
        public final void setNotes(String notes)
        {
            this.notes = notes;
        }
        
        public final void setContactName(String contactName)
        {
            this.contactName = contactName;
        }
        
        /**
         * Because of this, concatenating an Address into a string yields the single-line format.
         */
        @Override
        public final String toString()
        {
            return AddressHelper.formatAddress(this);
        }
    }
}
