package org.talleto.aql.api.internal;

import java.util.List;

import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlPhysicalFieldEnum;

/**
 * Fields and joined domains that queries are built from. A field knows the chain of domains that
 * leads to it from the query's main domain, e.g. items → properties → key.
 */
public final class AqlApiDynamicFieldsDomains {

    private AqlApiDynamicFieldsDomains() {
    }

    /**
     * A field reachable from a query of type T. Its comparison methods make criteria for that query.
     */
    public static class AqlApiField<T> {

        private final List<String> domainPath;
        private final AqlPhysicalFieldEnum field;

        public AqlApiField(List<String> domainPath, AqlPhysicalFieldEnum field) {
            this.domainPath = List.copyOf(domainPath);
            this.field = field;
        }

        /**
         * @return the domains from the query's main domain to the field's domain, main domain first
         */
        public List<String> getDomainPath() {
            return domainPath;
        }

        public AqlPhysicalFieldEnum getField() {
            return field;
        }

        public AqlBase.CriteriaClause<T> equal(Object value) {
            return new AqlBase.CriteriaClause<>(this, AqlComparatorEnum.equals, value);
        }

        public AqlBase.CriteriaClause<T> notEquals(Object value) {
            return new AqlBase.CriteriaClause<>(this, AqlComparatorEnum.notEquals, value);
        }

        public AqlBase.CriteriaClause<T> less(Object value) {
            return new AqlBase.CriteriaClause<>(this, AqlComparatorEnum.less, value);
        }

        public AqlBase.CriteriaClause<T> lessEquals(Object value) {
            return new AqlBase.CriteriaClause<>(this, AqlComparatorEnum.lessEquals, value);
        }

        public AqlBase.CriteriaClause<T> greaterEquals(Object value) {
            return new AqlBase.CriteriaClause<>(this, AqlComparatorEnum.greaterEquals, value);
        }

        /**
         * @param pattern a pattern where '*' matches any characters and '?' one character
         */
        public AqlBase.CriteriaClause<T> matches(String pattern) {
            return new AqlBase.CriteriaClause<>(this, AqlComparatorEnum.matches, pattern);
        }

        public AqlBase.CriteriaClause<T> notMatches(String pattern) {
            return new AqlBase.CriteriaClause<>(this, AqlComparatorEnum.notMatches, pattern);
        }

        /**
         * @param mainDomain the domain of the query the field is used in; null to name the field
         *                   relative to its own chain's first domain
         * @return the field's name in the query language: "name" in its main domain, else the
         * joined domains and the field, e.g. "property.key"
         */
        String toNativeName(String mainDomain) {
            String first = domainPath.isEmpty() ? null : domainPath.get(0);
            if (domainPath.size() <= 1 && (mainDomain == null || mainDomain.equals(first))) {
                return field.getNativeName();
            }
            StringBuilder name = new StringBuilder();
            List<String> path = mainDomain == null || mainDomain.equals(first) ? domainPath.subList(1, domainPath.size()) : domainPath;
            for (String domain : path) {
                name.append(singular(domain)).append('.');
            }
            return name.append(field.getNativeName()).toString();
        }

        private static String singular(String domain) {
            return switch (domain) {
                case "properties" -> "property";
                case "statistics" -> "stat";
                case "dependencies" -> "dependency";
                default -> domain.endsWith("s") ? domain.substring(0, domain.length() - 1) : domain;
            };
        }

        @Override
        public String toString() {
            return String.join(".", domainPath) + "." + field.getNativeName();
        }
    }

    /**
     * A joined domain; knows the chain of domains that leads to it.
     */
    abstract static class JoinedDomain<T> {

        protected final List<String> domainPath;

        JoinedDomain(List<String> parentPath, String domain) {
            this.domainPath = append(parentPath, domain);
        }

        protected AqlApiField<T> field(AqlPhysicalFieldEnum field) {
            return new AqlApiField<>(domainPath, field);
        }

        static List<String> append(List<String> path, String domain) {
            return java.util.stream.Stream.concat(path.stream(), java.util.stream.Stream.of(domain)).toList();
        }
    }

    /**
     * The properties of an item.
     */
    public static class AqlApiPropertyDynamicFieldsDomains<T> extends JoinedDomain<T> {

        public AqlApiPropertyDynamicFieldsDomains(List<String> parentPath) {
            super(parentPath, "properties");
        }

        public AqlApiField<T> key() {
            return field(AqlPhysicalFieldEnum.propertyKey);
        }

        public AqlApiField<T> value() {
            return field(AqlPhysicalFieldEnum.propertyValue);
        }

        /**
         * @return a criterion on one property: the key, and its value compared with the comparator (a
         * null value matches any value of the key)
         */
        public AqlBase.PropertyCriteriaClause<T> property(String key, AqlComparatorEnum comparator, String value) {
            return new AqlBase.PropertyCriteriaClause<>(key, comparator, value);
        }
    }

    /**
     * The download statistics of an item.
     */
    public static class AqlApiStatisticDynamicFieldsDomains<T> extends JoinedDomain<T> {

        public AqlApiStatisticDynamicFieldsDomains(List<String> parentPath) {
            super(parentPath, "statistics");
        }

        public AqlApiField<T> downloads() {
            return field(AqlPhysicalFieldEnum.statDownloads);
        }
    }

    /**
     * The item a property belongs to.
     */
    public static class AqlApiItemDynamicFieldsDomains<T> extends JoinedDomain<T> {

        public AqlApiItemDynamicFieldsDomains(List<String> parentPath) {
            super(parentPath, "items");
        }

        public AqlApiField<T> repo() {
            return field(AqlPhysicalFieldEnum.itemRepo);
        }
    }

    /**
     * The modules of a build.
     */
    public static class AqlApiModuleDynamicFieldsDomains<T> extends JoinedDomain<T> {

        public AqlApiModuleDynamicFieldsDomains(List<String> parentPath) {
            super(parentPath, "modules");
        }

        public AqlApiField<T> name() {
            return field(AqlPhysicalFieldEnum.moduleName);
        }

        public AqlApiDependencyDynamicFieldsDomains<T> dependecy() {
            return new AqlApiDependencyDynamicFieldsDomains<>(domainPath);
        }

        public AqlApiArtifactDynamicFieldsDomains<T> artifact() {
            return new AqlApiArtifactDynamicFieldsDomains<>(domainPath);
        }
    }

    /**
     * The dependencies of a build module.
     */
    public static class AqlApiDependencyDynamicFieldsDomains<T> extends JoinedDomain<T> {

        public AqlApiDependencyDynamicFieldsDomains(List<String> parentPath) {
            super(parentPath, "dependencies");
        }

        public AqlApiField<T> scope() {
            return field(AqlPhysicalFieldEnum.dependencyScope);
        }

        public AqlApiField<T> sha1() {
            return field(AqlPhysicalFieldEnum.dependencySha1);
        }

        public AqlApiField<T> md5() {
            return field(AqlPhysicalFieldEnum.dependencyMd5);
        }
    }

    /**
     * The artifacts a build module produced.
     */
    public static class AqlApiArtifactDynamicFieldsDomains<T> extends JoinedDomain<T> {

        public AqlApiArtifactDynamicFieldsDomains(List<String> parentPath) {
            super(parentPath, "artifacts");
        }

        public AqlApiField<T> sha1() {
            return field(AqlPhysicalFieldEnum.artifactSha1);
        }

        public AqlApiField<T> md5() {
            return field(AqlPhysicalFieldEnum.artifactMd5);
        }
    }

    /**
     * The promotions of a build.
     */
    public static class AqlApiBuildPromotionDynamicFieldsDomains<T> extends JoinedDomain<T> {

        public AqlApiBuildPromotionDynamicFieldsDomains(List<String> parentPath) {
            super(parentPath, "build_promotions");
        }

        public AqlApiField<T> status() {
            return field(AqlPhysicalFieldEnum.buildPromotionStatus);
        }
    }
}
