/*
 * Contract for each operation handler: check a Bundle and report the Operation it serves.
 */
package app.valmenix.command;

import android.os.Bundle;

public interface Command {

  boolean isValid(Bundle bundle);

  Operation getOperation();

}
