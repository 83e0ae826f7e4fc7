package org.talleto.api.security.access;

/**
 * A token for any subject given in full ("serviceId/kind/name", e.g. "jfrt@01abc/users/bob") or a
 * service id ("jfrt@01abc").
 */
public class GenericTokenSpec extends TokenSpec<GenericTokenSpec> {

    private GenericTokenSpec(String subject) {
        super(subject);
    }

    public static GenericTokenSpec create(String subject) {
        return new GenericTokenSpec(subject);
    }

    /**
     * @return whether the subject is given in full (has a "/"), as opposed to a plain user name
     */
    public static boolean accepts(String subject) {
        return subject != null && subject.indexOf('/') > 0;
    }
}
