/*
 * Orders model headers by three keys. Prefix comes first, and a header with a prefix sorts before
 * one without. The title breaks ties, compared ignoring case, and the UUID breaks any tie left
 * after that.
 */
package se.pelrabex.mt.shell.modeling.menu;

import java.util.Comparator;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.tools.text.AlphaNumComparator;

public class ModelHeaderComparator implements Comparator<MTModelHeader> {

    private final AlphaNumComparator stringComp = new AlphaNumComparator();

    @Override
    public int compare( MTModelHeader o1, MTModelHeader o2 ) {
        int result = comparePrefixes( o1.getPrefix(), o2.getPrefix() );
        if( result == 0 ) {
            result = o1.getTitle().compareToIgnoreCase( o2.getTitle() );
        }
        if( result == 0 ) {
            result = o1.getUUID().compareTo( o2.getUUID() );
        }
        return result;
    }

    /**
     * Two null prefixes count as equal, so the title decides. Two non-null prefixes are compared
     * with AlphaNumComparator.
     */
    private int comparePrefixes( String id1, String id2 ) {
        if( id1 != null && id2 == null )
            return -1;
        else if( id1 == null && id2 != null )
            return 1;
        else if( id1 != null && id2 != null ) {
            return stringComp.compare( id1, id2 );
        } else {
            return 0;
        }
    }
}
