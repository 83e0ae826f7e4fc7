// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.api.rest.artifacts;

/**
 * Maps build artifact paths matching the input regular expression to an output path; "$1", "$2"... in the output take the groups.
 */
public class BuildArtifactsMapping {
    private String input;
    private String output;

    public BuildArtifactsMapping() {
    }

    public BuildArtifactsMapping(String input, String output) {
        this.input = input;
        this.output = output;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }
}
