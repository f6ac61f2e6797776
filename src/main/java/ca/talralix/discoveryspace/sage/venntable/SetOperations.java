/*
 * Applies set algebra in place: each method changes its first set and leaves the second unchanged.
 */
package ca.talralix.discoveryspace.sage.venntable;

import java.util.Set;

class SetOperations {
	
    static void union(final Set s1, final Set s2) {
	s1.addAll(s2);
    }
    
    
    static void difference(final Set s1, final Set s2) {
	s1.removeAll(s2);
    }
    
    
    static void intersection(final Set s1, final Set s2) {
	s1.retainAll(s2);
    }
    
    static void common(final Set s1, final Set s2) {
	// An empty side acts as no filter: {} with {a,b} gives {a,b}, while {a} with {} stays {a}.
	if (s1.size() == 0 || s2.size() == 0) {
	    union(s1, s2);
	} else {
	    intersection(s1, s2);
	}
    }
    
}
