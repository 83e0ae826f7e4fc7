/*
 * Maps an HTTP status code and message to a PackageException subtype and throws it, so
 * throwPackageException never returns normally.
 */
package org.talleto.ph.mapper;

import com.jfrog.ph.acl.exception.PackageBadRequestException;
import com.jfrog.ph.acl.exception.PackageConflictException;
import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageForbiddenException;
import com.jfrog.ph.acl.exception.PackageInternalServerError;
import com.jfrog.ph.acl.exception.PackageNotFoundException;
import com.jfrog.ph.acl.exception.PackageNotModifiedException;
import com.jfrog.ph.acl.exception.PackageUnauthorizedException;
import com.jfrog.ph.acl.exception.PackageUnsupportedOperationException;

import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.http.HttpStatus;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PhExceptionMapper {
    public static void throwPackageException(int statusCode, String statusMsg) throws PackageException{
        // The switch expression only selects the exception, and the single throw raises whichever
        // one it yields.
        throw switch (statusCode) {
            // For 304 the message is ignored and the exception carries an empty header map.
            case HttpStatus.SC_NOT_MODIFIED ->  new PackageNotModifiedException(Map.of());
            case HttpStatus.SC_BAD_REQUEST ->  new PackageBadRequestException(statusMsg);
            case HttpStatus.SC_UNAUTHORIZED ->  new PackageUnauthorizedException(statusMsg);
            case HttpStatus.SC_FORBIDDEN ->  new PackageForbiddenException(statusMsg);
            case HttpStatus.SC_NOT_IMPLEMENTED ->  new PackageUnsupportedOperationException(statusMsg);
            case HttpStatus.SC_CONFLICT ->  new PackageConflictException(statusMsg);
            case HttpStatus.SC_NOT_FOUND ->  new PackageNotFoundException(statusMsg);
            case HttpStatus.SC_INTERNAL_SERVER_ERROR ->  new PackageInternalServerError(statusMsg);
            // Unlisted codes, such as 502, give a plain PackageException with that code and the
            // message used twice.
            default ->  new PackageException(statusCode, statusMsg, statusMsg);
        };
    }
}
