package org.talleto.repo.remote;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A header a remote repository adds to every request to its upstream. A sensitive value is stored
 * encrypted and masked when shown.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomHttpHeader {

    private String name;
    private String value;
    private boolean sensitive;
}
