package sbt

import sbt.std.Transform

/** sbt's own task engine (package private) on a task with no streams or dummies */
object TaskEngine {
  def run[T](task: Task[T]): Result[T] = {
    val (service, shutdown) = CompletionService[Task[_], Completed](2)
    val engine = new Execute[Task](Execute.config(false), Execute.noTriggers, ExecuteProgress.empty[Task])(Transform(Transform.DummyTaskMap(Nil)))
    try engine.run(task)(service) finally shutdown()
  }
}
