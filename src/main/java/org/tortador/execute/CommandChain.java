package org.tortador.execute;

import java.util.ArrayList;
import java.util.List;

/**
 * 추가된 순서대로 Command 를 수행한다. 각 Command 는 doNext 를 호출해야 다음 Command 로 넘어간다.
 */
public class CommandChain {

  private List commands = new ArrayList();

  // 수행 위치는 start 마다 만들어지는 chain 이 가지므로 요청 사이에 공유되지 않는다.
  private int position = 0;

  public void addCommand(Command command) {
    this.commands.add(command);
  }

  public void start(Object arg) throws Exception {
    CommandChain run = new CommandChain();
    run.commands = this.commands;
    run.doNext(run, arg);
  }

  public void doNext(CommandChain chain, Object arg) throws Exception {
    if (this.position < this.commands.size()) {
      ((Command)this.commands.get(this.position++)).execute(chain, arg);
    }
  }

  public void destroy() {
    this.commands.clear();
  }
}
