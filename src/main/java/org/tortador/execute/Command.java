/*
 * One step of a CommandChain; an implementation must call chain.doNext(chain, arg) for the
 * following step to run.
 */
package org.tortador.execute;

public interface Command {

  void execute(CommandChain chain, Object arg) throws Exception;
}
