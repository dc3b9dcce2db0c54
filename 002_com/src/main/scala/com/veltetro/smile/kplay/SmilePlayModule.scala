package com.veltetro.smile.kplay

import javax.inject.{Inject, Singleton}

import com.veltetro.Smile
import play.api.inject.{ApplicationLifecycle, Binding, Module}
import play.api.{Configuration, Environment}

import scala.concurrent.Future

/**
 * Starts Smile with the Play application and stops it with it; enabled in the project's
 * conf/application.conf (play.modules.enabled).
 */
class SmilePlayModule extends Module {
  def bindings(environment: Environment, configuration: Configuration): Seq[Binding[_]] = Seq(bind[SmileStarter].toSelf.eagerly())
}

@Singleton
class SmileStarter @Inject()(lifecycle: ApplicationLifecycle, environment: Environment) {
  Smile.start(serverMode = true, classLoader = environment.classLoader)
  lifecycle.addStopHook(() => Future.successful(Smile.stop()))
}
