/*
 * Decides whether a bulk load of some repo configs should instead fetch every config. A negative
 * ratio always declines and a zero ratio always accepts. Otherwise it declines when the keys fit
 * in one batch and accepts when they cover at least every repo. Failing those rules, it compares
 * the number of batch queries the requested keys need with the batches that fetching all repos
 * would add, and accepts when useful divided by extra batches reaches the ratio.
 */
package org.talleto.repo.cache;

import java.util.function.IntSupplier;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@UtilityClass
@Slf4j
public class RepoConfigCacheLoaderOptimizationUtils {

    public static boolean shouldGetAllOptimizationBeApplied(
            int numOfKeysToLoad, IntSupplier allReposCountFunction, int batchOperationSize, double optimizationRatio
    ) {
        // The count supplier is called once, before any rule, so even the negative-ratio case pays
        // for the count.
        int allRepoKeysCount = allReposCountFunction.getAsInt();
        log.trace(
                "Keys to load : {}, all keys count: {}, batch size: {}, optimization ratio: {}",
                numOfKeysToLoad,
                allRepoKeysCount,
                batchOperationSize,
                optimizationRatio
        );
        // Always skip optimization
        if (optimizationRatio < 0) {
            log.trace("Skip optimization because optimization ratio less than 0");
            return false;
        }

        // Always perform optimization
        if (optimizationRatio == 0) {
            log.trace("Always do optimization because optimization ratio is 0");
            return true;
        }

        // A load of at most one batch by keys is never replaced by a full load.
        if (numOfKeysToLoad  <= batchOperationSize) {
            log.trace("Skip optimization because keys to load less than batch size");

            return false;
        }
        if (numOfKeysToLoad >= allRepoKeysCount) {
            log.trace("Do optimization because keys to load more than all repo keys");

            return true;
        }

        // Example: 250 keys, batch size 100 and 1000 repos give 3 useful and 10 total batches, so
        // 7 extra. That is a ratio of about 0.43, below a 0.5 threshold. With 600 keys it is 6
        // against 4, or 1.5, which is accepted.
        double usefulRepoConfigBatchQueries = Math.ceil((double) numOfKeysToLoad / batchOperationSize);
        double allRepoConfigBatchQueries = Math.ceil((double) allRepoKeysCount / batchOperationSize);
        // Rounding can make both counts equal, e.g. 950 of 1000 repos with batch size 100 gives 10
        // and 10. This check also keeps the divisor below above zero.
        if (usefulRepoConfigBatchQueries >= allRepoConfigBatchQueries) {
            log.trace(
                    "Do optimization because useful batch queries {} more than all batch queries {}",
                    usefulRepoConfigBatchQueries,
                    allRepoConfigBatchQueries
            );
            return true;
        }

        double unusefulRepoConfigBatchQueries = allRepoConfigBatchQueries - usefulRepoConfigBatchQueries;
        log.trace("Unuseful batch queries: {}", unusefulRepoConfigBatchQueries);

        double ratio = usefulRepoConfigBatchQueries / unusefulRepoConfigBatchQueries;

        boolean isOptimizationHelpful = ratio >= optimizationRatio;
        log.trace(
                "Calculated ratio: {}, is optimization helpful: {}",
                ratio,
                isOptimizationHelpful
        );

        return isOptimizationHelpful;
    }
}
